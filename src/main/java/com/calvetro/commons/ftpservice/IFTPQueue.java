package com.calvetro.commons.ftpservice;

/**
 * Runs jobs and file transfers in the background, one at a time, in the order added.
 */
public interface IFTPQueue {

	void addJob(FileTransferJob job);

	void addJob(IFtpFileTransfer fileTransfer);

	void fileTransferJobUpdated(FileTransferJob job);

	IFTPManager getFTPManager();
}
