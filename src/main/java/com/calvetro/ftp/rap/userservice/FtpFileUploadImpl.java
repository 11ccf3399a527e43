/*
 * Uploads one browser-side ClientFile into a remote folder. startTransfer schedules work on the UI
 * thread and then polls its own status every 100 ms until isFinished returns true. On the UI
 * thread, a RAP FileUploadHandler is created and the client file is submitted to its URL. When the
 * browser posts the file, the handler's receiver copies the stream into the remote folder through
 * copy_file_from. That copy reports progress and cancellation through a FileTransferListener. stop
 * flags cancellation and also aborts the browser upload once an upload id exists.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.Util;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.rap.fileupload.FileDetails;
import org.eclipse.rap.fileupload.FileUploadEvent;
import org.eclipse.rap.fileupload.FileUploadHandler;
import org.eclipse.rap.fileupload.FileUploadListener;
import org.eclipse.rap.fileupload.FileUploadReceiver;
import org.eclipse.rap.rwt.client.ClientFile;
import org.eclipse.rap.rwt.client.service.ClientFileUploader;

public class FtpFileUploadImpl extends FtpFileTransfer {

	ClientFile source;
	FileObject destination;
	/**
	 * This is the expected target, built from the client file name and used for display. The file
	 * actually written is resolved again in copy_file_from from the name the upload carries.
	 */
	FileObject destinationFile;

	FileTransferListener progressMonitor;
	ClientFileUploader clientFileUploader;
	IFTPManager manager;
	UISynchronize uiSync;

	public FtpFileUploadImpl(ClientFileUploader clientFileUploader,
			final ClientFile source, final FileObject destinationFolder,
			final FileUploadJobImpl fileUploadJobImpl) {

		this.destination = destinationFolder;
		this.source = source;
		this.transferJob = fileUploadJobImpl;
		this.manager = fileUploadJobImpl.getFTPManager();
		this.uiSync = fileUploadJobImpl.getUISync();
		transferType = TransferType.UPLOAD;
		totalSize = source.getSize();
		this.clientFileUploader = clientFileUploader;
		progressMonitor = new FileTransferListener();
		progressMonitor.fileTransferJob = this;
		try {
			// If resolution fails, destinationFile stays null. getDestinationPath then catches the
			// resulting exception and returns null.
			this.destinationFile = destination.resolveFile(source.getName());
		} catch (FileSystemException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getSourceName() {
		return source.getName();
	}

	@Override
	public String getSourcePath() {
		return source.getName();
	}

	@Override
	public String getDestinationParentPath() {
		// Returns null when the folder name cannot be read.
		try {
			return destination.getName().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getDestinationPath() {
		try {
			return destinationFile.getName().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Set on the UI thread inside asyncExec. Until that runs, stop cannot abort the browser-side
	 * upload.
	 */
	String uploadId = null;

	@Override
	public void startTransfer() {
		setStatus(TransferStatus.RUNNING);

		// asyncExec returns at once, so polling starts before the handler exists or the file is
		// submitted.
		uiSync.asyncExec(new Runnable() {
			@Override
			public void run() {
				final FileUploadHandler uploadHandler = new FileUploadHandler(
						new FileUploadReceiver() {

							private static final String DEFAULT_TARGET_FILE_NAME = "upload.tmp";

							@Override
							public void receive(InputStream stream,
									FileDetails details) throws IOException {

								// Runs when the browser posts the file. The name comes from the
								// upload details, falling back to upload.tmp when the details or
								// the name are null.
								String fileName = createTargetFile(details,
										manager);

								copy_file_from(fileName, stream);
							}

							private String createTargetFile(FileDetails details,
									IFTPManager manager) {
								String fileName = DEFAULT_TARGET_FILE_NAME;
								if (details != null
										&& details.getFileName() != null) {

									fileName = details.getFileName();
								}
								return fileName;
							}
						});
				// Progress events are ignored here because copy_file_from reports bytes through
				// the listener. Both finishing and failing dispose the handler.
				uploadHandler.addUploadListener(new FileUploadListener() {
					@Override
					public void uploadProgress(FileUploadEvent event) {
					}

					@Override
					public void uploadFinished(FileUploadEvent event) {
						uploadHandler.dispose();
					}

					@Override
					public void uploadFailed(FileUploadEvent event) {
						// Only the failure path changes status here. A finished upload's status is
						// set by copy_file_from.
						setStatus(TransferStatus.ERROR);
						uploadHandler.dispose();
					}
				});
				// The returned id is kept so stop can abort this browser upload.
				uploadId = clientFileUploader.submit(
						uploadHandler.getUploadUrl(), new ClientFile[]{source});
			}
		});

		// block until the upload handler has finished the transfer
		while (!isFinished()) {
			try {
				// The loop ends only after a status change from copy_file_from, uploadFailed or
				// elsewhere. An interrupt is printed and polling goes on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void stop() {
		// The listener sees CANCELING at the next copied chunk and ends the copy as STOPED.
		setStatus(TransferStatus.CANCELING);
		if (uploadId != null)
			clientFileUploader.abort(uploadId);
	}

	public void copy_file_from(final String destinationFileName,
			final InputStream is) {

		try {

			// NameScope.CHILD only allows a direct child of the destination folder. Any other name
			// throws FileSystemException, which the outer catch turns into ERROR.
			FileObject destinationFile = destination.resolveFile(
					destinationFileName, NameScope.CHILD);

			final OutputStream destinationOutputStream = destinationFile
					.getContent().getOutputStream();
			try {
				// The stream size is passed as unknown because the upload length is not known here;
				// the buffer is 8192000 bytes.
				Util.copyStream(is, destinationOutputStream,
						8192000, CopyStreamEvent.UNKNOWN_STREAM_SIZE,
						progressMonitor);
				// FINISHED is set only after the whole stream has been copied.
				setStatus(TransferStatus.FINISHED);
			} catch (CopyStreamException e) {
				setStatus(TransferStatus.ERROR);
				e.printStackTrace();
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				setStatus(TransferStatus.STOPED);
			} finally {
				try {
					// The remote output stream is closed on success, on failure and on cancel.
					destinationOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileSystemException e) {
			// A failure to resolve the target or open its output stream marks the transfer as
			// ERROR.
			setStatus(TransferStatus.ERROR);
			e.printStackTrace();
		}
	}

}
