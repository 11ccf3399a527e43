package com.calvetro.commons.ftpservice;

/**
 * One file of a transfer job.
 */
public interface IFtpFileTransfer {

	TransferStatus getStatus();

	void updateTransferedBytes(long transferedBytes);

	/**
	 * speed is the number of bytes moved since the last report.
	 */
	void updateTransferedBytes(long total, long speed);

	String getSourceName();

	String getSourcePath();

	String getDestinationParentPath();

	String getDestinationPath();

	void startTransfer();

	void stop();
}
