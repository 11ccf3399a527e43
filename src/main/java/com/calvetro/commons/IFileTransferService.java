package com.calvetro.commons;

import java.util.List;

import org.eclipse.swt.widgets.Control;

public interface IFileTransferService {

	void uploadFiles(List<Object> sourceFiles, String targetFolder);

	void uploadFile(Object source, String targetFolder);

	void downloadFiles(List<String> sourceFiles, Object targetFolder);

	void downloadFile(String sourceFile, Object targetFolder);

	void uploadFilesTo(String targetFolder);

	void downloadFilesFrom(String sourceFile);

	boolean canUseUIUpload();

	/**
	 * Makes control a drop target for files from the client.
	 */
	void customDropCapability(Control control);
}
