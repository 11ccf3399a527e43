package com.calvetro.commons.ftpservice;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread runs what was added, one at a time, in the order added.
 */
public class FtpQueueImpl implements IFTPQueue {

	IFTPManager ftpManager;
	LinkedBlockingQueue<Object> jobs = new LinkedBlockingQueue<Object>();

	public FtpQueueImpl(IFTPManager ftpManager) {
		this.ftpManager = ftpManager;
		Thread worker = new Thread(this::runJobs, "ftp-queue");
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public void addJob(FileTransferJob job) {
		jobs.add(job);
	}

	@Override
	public void addJob(IFtpFileTransfer fileTransfer) {
		jobs.add(fileTransfer);
	}

	private void runJobs() {
		while (true) {
			try {
				Object next = jobs.take();
				if (next instanceof FileTransferJob) {
					((FileTransferJob) next).handleTransferJob();
				} else {
					IFtpFileTransfer fileTransfer = (IFtpFileTransfer) next;
					// stopped before its turn: never started
					if (fileTransfer.getStatus() == TransferStatus.CANCELING)
						((FtpFileTransfer) fileTransfer).setStatus(TransferStatus.STOPED);
					else
						fileTransfer.startTransfer();
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void fileTransferJobUpdated(FileTransferJob job) {
		int doneFiles = 0;
		for (FtpFileTransfer eachFile : job.jobFiles) {
			if (eachFile.isFinished())
				doneFiles++;
		}
		System.out.println(job.getSource() + " -> " + job.getDestination() + " " + job.getStatus()
				+ ", files " + doneFiles + "/" + job.totalNumberOfFiles + ", bytes "
				+ job.transferedBytes + "/" + job.totalTransferSize);
	}

	@Override
	public IFTPManager getFTPManager() {
		return ftpManager;
	}
}
