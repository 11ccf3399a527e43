package com.calvetro.commons.ftpservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transfer job and its children, one FtpFileTransfer per file. The job's transferred bytes are
 * the sum of its children's.
 */
public abstract class FileTransferJob {

	protected TransferType transferType;
	protected IFTPQueue queue;
	protected IFTPManager ftpManagerImpl;
	protected int totalNumberOfFiles;
	protected long totalTransferSize;
	protected long transferedBytes;
	protected List<FtpFileTransfer> jobFiles = new CopyOnWriteArrayList<FtpFileTransfer>();
	protected volatile boolean doneResolving = false;
	private volatile TransferStatus status = TransferStatus.QUEUED;

	public abstract void handleTransferJob();

	public abstract String getSource();

	public abstract String getDestination();

	public TransferStatus getStatus() {
		return status;
	}

	public void changeStatus(TransferStatus status) {
		this.status = status;
		queue.fileTransferJobUpdated(this);
	}

	public void add(FtpFileTransfer fileTransfer) {
		jobFiles.add(fileTransfer);
	}

	public IFTPManager getFtpManagerImpl() {
		return ftpManagerImpl;
	}

	public void fileTransferStatusUpdate(FtpFileTransfer fileTransfer, TransferStatus status) {
		long bytes = 0;
		for (FtpFileTransfer eachFile : jobFiles) {
			bytes += eachFile.transferedBytes;
		}
		transferedBytes = bytes;
		queue.fileTransferJobUpdated(this);
		checkFinalStatus();
	}

	/**
	 * Once resolving is done and every child has ended, the job ends ERROR if a child failed, else
	 * STOPED if one was stopped, else FINISHED.
	 */
	public synchronized void checkFinalStatus() {
		if (!doneResolving || status == TransferStatus.FINISHED || status == TransferStatus.STOPED
				|| status == TransferStatus.ERROR)
			return;
		TransferStatus finalStatus = TransferStatus.FINISHED;
		for (FtpFileTransfer eachFile : jobFiles) {
			if (!eachFile.isFinished())
				return;
			if (eachFile.getStatus() == TransferStatus.ERROR)
				finalStatus = TransferStatus.ERROR;
			else if (eachFile.getStatus() == TransferStatus.STOPED && finalStatus != TransferStatus.ERROR)
				finalStatus = TransferStatus.STOPED;
		}
		changeStatus(finalStatus);
	}
}
