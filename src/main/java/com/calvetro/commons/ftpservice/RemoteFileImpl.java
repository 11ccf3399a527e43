package com.calvetro.commons.ftpservice;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

public class RemoteFileImpl implements IRemoteFile {

	FileObject fileObject;

	public RemoteFileImpl(FileObject fileObject) {
		this.fileObject = fileObject;
	}

	@Override
	public Object getFileObject() {
		return fileObject;
	}

	@Override
	public boolean isFolder() throws IOException {
		return fileObject.isFolder();
	}

	/**
	 * The path on the server, e.g. /docs/a.txt.
	 */
	@Override
	public String getPath() {
		return fileObject.getName().getPath();
	}
}
