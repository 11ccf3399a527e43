/*
 * Connects the generic file-transfer interface to RAP browser clients. Uploads take ClientFile
 * objects picked or dropped in the browser and pass them, with the client's upload service, to a
 * new FileUploadJobImpl. Downloads take remote paths and pass them, with the injected
 * DownloadService, to a new FileDownloadJobImpl. Folder paths are first resolved through the FTP
 * manager and turned away with a notice on the active shell. A DropTarget set on a control turns
 * browser file drops into uploads into the folder of the row dropped on, or else into the
 * manager's working directory.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.viewers.IFTPBrowser;
import com.calvetro.rap.services.DownloadService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.ClientFile;
import org.eclipse.rap.rwt.client.service.ClientFileUploader;
import org.eclipse.rap.rwt.dnd.ClientFileTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class RAPFileTransferServiceImpl implements IFileTransferService {
	/**
	 * Injected through the optional setter below, so it stays null when none is available; it is
	 * handed unchanged to every download job.
	 */
	DownloadService downloadService;
	@Inject
	UISynchronize uiSync;
	private Shell activeShell;
	@Inject
	IFTPManager manager;
	@Inject
	IFTPQueue ftpQueue;
	IFTPBrowser ftpViewer;

	/**
	 * Setter injection resolves the shell named "activeShell" from the context; every notice
	 * dialog opens on it.
	 */
	@Inject
	public void setActiveShell(@Named("activeShell") Shell activeShell) {
		this.activeShell = activeShell;
	}

	@Inject
	public void setDownloadService(@Optional DownloadService downloadService) {
		this.downloadService = downloadService;
	}

	@Inject
	public void setActiveFTPViewer(@Optional IFTPBrowser ftpViewer) {
		this.ftpViewer = ftpViewer;
	}

	@Override
	public void uploadFiles(List<Object> sourceFiles, String targetFolder) {
		// Looked up on each call from the client of the current RWT UI session.
		ClientFileUploader fileUpload = RWT.getClient().getService(ClientFileUploader.class);
		List<ClientFile> sourceList = new ArrayList<ClientFile>();
		// Each element must be a ClientFile; any other type throws ClassCastException before a job
		// is built.
		for (Object file : sourceFiles) {
			sourceList.add((ClientFile) file);
		}
		// The new job is not stored here.
		new FileUploadJobImpl(ftpQueue, uiSync, fileUpload, sourceList, targetFolder);
	}

	@Override
	public void uploadFile(Object source, String targetFolder) {
		ClientFileUploader fileUpload = RWT.getClient().getService(ClientFileUploader.class);
		new FileUploadJobImpl(ftpQueue, uiSync, fileUpload, (ClientFile) source, targetFolder);
	}

	@Override
	public void downloadFiles(List<String> sourceFiles, Object targetFolder) {
		// Each path is handled on its own, so a folder or an IOException for one entry shows its
		// notice while the other entries still download.
		for (String sourceFile : sourceFiles) {
			try {
				if (manager.resolveRemoteFile(sourceFile).isFolder()) {
					MessageDialog.openInformation(activeShell, "Notice",
							"Download folders is not supported please, select files only.");
				} else {
					this.downloadFile(sourceFile, targetFolder);
				}
			} catch (IOException e) {
				MessageDialog.openInformation(activeShell, "Notice", "A error ocurred: " + e.getMessage());
			}
		}
	}

	@Override
	public void downloadFile(String sourceFile, Object targetFolder) {
		// Only the source path, the queue and the download service reach the job; targetFolder is
		// not passed on.
		new FileDownloadJobImpl(downloadService, ftpQueue, sourceFile);
	}

	@Override
	public void uploadFilesTo(String targetFolder) {
	}

	@Override
	public void downloadFilesFrom(String sourceFile) {
		try {
			if (manager.resolveRemoteFile(sourceFile).isFolder()) {
				MessageDialog.openInformation(activeShell, "Notice",
						"Download folders is not supported please, select files only.");
			} else {
				// The Boolean false fills the Object parameter of downloadFile, which does not
				// read it.
				this.downloadFile(sourceFile, false);
			}
		} catch (IOException e) {
			MessageDialog.openInformation(activeShell, "Notice", "A error ocurred: " + e.getMessage());
		}
	}

	@Override
	public boolean canUseUIUpload() {
		return false;
	}

	// Drop target implementation
	@Override
	public void customDropCapability(Control control) {
		// DropTarget... this only for rwt specific and cannot use generic drop target.
		DropTarget dropTarget = new DropTarget(control, DND.DROP_MOVE);
		// Only ClientFileTransfer data is accepted, which is why drop can cast event.data to
		// ClientFile[].
		dropTarget.setTransfer(new Transfer[] { ClientFileTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {

			private static final long serialVersionUID = 1L;

			@Override
			public void dropAccept(DropTargetEvent event) {
				// Drags of any other data type are refused by setting the detail to DROP_NONE.
				if (!ClientFileTransfer.getInstance().isSupportedType(event.currentDataType)) {
					event.detail = DND.DROP_NONE;
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				String dropFolder = null;
				// event.item is the table row under the pointer, and its data must be an
				// IRemoteFile; that entry's path becomes the target, whether or not it is a
				// folder.
				if (event.item != null) {
					IRemoteFile item = (IRemoteFile) ((TableItem) event.item).getData();
					dropFolder = item.getPath();
				} else
					dropFolder = manager.getWorkingDirectory().getPath();
				ClientFile[] files = (ClientFile[]) event.data;
				List<Object> fileList = this.supportedType(files);
				// An empty drop starts no upload.
				if (fileList.size() > 0) {
					uploadFiles(fileList, dropFolder);
				}
			}

			// Copies every dropped file into a list of Object, the element type that uploadFiles
			// takes.
			private List<Object> supportedType(ClientFile[] files) {
				boolean containsFolder = false;
				ArrayList<Object> finalFiles = new ArrayList<Object>();

				for (ClientFile eachFile : files) {
					finalFiles.add(eachFile);
				}
				if (containsFolder) {
					if (activeShell != null) {
						MessageDialog.openInformation(activeShell, "Notice",
								"Uploading folder is not supported please, select files only");
					}
				}
				return finalFiles;
			}
		});
	}

}
