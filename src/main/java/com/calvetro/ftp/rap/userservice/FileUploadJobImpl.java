/*
 * Uploads one or more browser-side files into a remote folder. Both constructors register the job
 * with the queue. handleTransferJob resolves the destination folder and creates one
 * FtpFileUploadImpl per ClientFile. It adds each child to this job and to the queue and sums the
 * client-reported sizes. Children read the manager and UISynchronize back from this job through
 * getFTPManager and getUISync.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.rap.rwt.client.ClientFile;
import org.eclipse.rap.rwt.client.service.ClientFileUploader;

public class FileUploadJobImpl extends FileTransferJob {

	List<ClientFile> sources = new ArrayList<ClientFile>();
	String destination;
	ClientFileUploader clientFileUploader;
	UISynchronize uiSync;

	/**
	 * The single file is wrapped in the field's own list.
	 */
	public FileUploadJobImpl(IFTPQueue ftpQueue, UISynchronize uiSync,
			ClientFileUploader clientFileUploader, ClientFile source,
			String destination) {
		this.destination = destination;
		transferType = TransferType.UPLOAD;
		queue = ftpQueue;
		ftpManagerImpl = ftpQueue.getFTPManager();
		this.uiSync = uiSync;
		this.clientFileUploader = clientFileUploader;
		sources.add(source);
		queue.addJob(this);
	}

	/**
	 * The caller's list object is stored, not copied. Changes made to it before handleTransferJob
	 * runs change what gets uploaded.
	 */
	public FileUploadJobImpl(IFTPQueue ftpQueue, UISynchronize uiSync,
			ClientFileUploader clientFileUploader, List<ClientFile> sources,
			String destination) {
		this.sources = sources;
		this.destination = destination;
		transferType = TransferType.UPLOAD;
		queue = ftpQueue;
		ftpManagerImpl = ftpQueue.getFTPManager();
		this.uiSync = uiSync;
		this.clientFileUploader = clientFileUploader;
		queue.addJob(this);
	}

	@Override
	public String getSource() {
		// With exactly one child, the label is that child's remote target path. With any other
		// count, it is the generic label naming the destination.
		if (jobFiles.size() == 1)
			return jobFiles.get(0).getDestinationPath();
		else
			return "Upload To : " + destination;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	private FileObject checkUploadDestination() throws IOException {
		FileObject remoteFile = (FileObject) getFtpManagerImpl()
				.resolveRemoteFile(this.destination).getFileObject();

		// A destination that names a file is replaced by its parent folder, so uploading to
		// /a/b.txt writes into /a. A path that does not exist is not a file, so it is used as the
		// folder.
		if (remoteFile.isFile())
			remoteFile = remoteFile.getParent();

		return remoteFile;
	}

	@Override
	public void handleTransferJob() {
		// A job already cancelling or stopped ends before resolving. CANCELING becomes STOPED
		// here.
		if (getStatus() == TransferStatus.CANCELING
				|| getStatus() == TransferStatus.STOPED) {
			if (getStatus() == TransferStatus.CANCELING)
				changeStatus(TransferStatus.STOPED);
			return;
		}

		changeStatus(TransferStatus.RESOLVING);
		try {
			FileObject destinationFile = checkUploadDestination();
			// First count from the source list. It is replaced by the number of children actually
			// created.
			totalNumberOfFiles = sources.size();

			for (ClientFile source : sources) {
				// The check runs before each child, so a cancel stops creating further uploads.
				if (getStatus() == TransferStatus.CANCELING
						|| getStatus() == TransferStatus.STOPED) {
					if (getStatus() == TransferStatus.CANCELING)
						changeStatus(TransferStatus.STOPED);
					return;
				}
				FtpFileUploadImpl fileTransferJob = new FtpFileUploadImpl(
						clientFileUploader, source, destinationFile, this);
				add(fileTransferJob);
				// ClientFile.getSize is the size the browser reported, so the total is known
				// before any bytes move.
				totalTransferSize += source.getSize();
				queue.fileTransferJobUpdated(this);
				queue.addJob(fileTransferJob);
				// throttle job creation for many files
				if (sources.size() > 100)
					try {
						// The pause applies only above 100 sources. For example, 250 files add
						// about 25 s of creation time.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

			}
			totalNumberOfFiles = jobFiles.size();

			changeStatus(TransferStatus.RUNNING);

			// The flag marks that the child list is complete. The final status is checked once,
			// after a one-second pause.
			this.doneResolving = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkFinalStatus();

		} catch (IOException e) {
			// Destination resolution happens before the loop, so if it fails, ERROR is set and no
			// children exist.
			e.printStackTrace();
			changeStatus(TransferStatus.ERROR);
		}

	}

	/**
	 * Each FtpFileUploadImpl calls this in its constructor to get the manager.
	 */
	public IFTPManager getFTPManager() {
		return getFtpManagerImpl();
	}

	public UISynchronize getUISync() {
		return uiSync;
	}
}
