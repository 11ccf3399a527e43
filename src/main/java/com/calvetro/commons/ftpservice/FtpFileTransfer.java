package com.calvetro.commons.ftpservice;

public abstract class FtpFileTransfer implements IFtpFileTransfer {

	protected TransferType transferType;
	protected FileTransferJob transferJob;
	protected long totalSize;
	protected volatile long transferedBytes;
	private volatile TransferStatus status = TransferStatus.QUEUED;
	private long speed;

	@Override
	public TransferStatus getStatus() {
		return status;
	}

	/**
	 * The job is told of every change, so that the last child to end closes it.
	 */
	public void setStatus(TransferStatus status) {
		this.status = status;
		transferJob.fileTransferStatusUpdate(this, status);
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public boolean isFinished() {
		return status == TransferStatus.FINISHED || status == TransferStatus.STOPED
				|| status == TransferStatus.ERROR;
	}

	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public void updateTransferedBytes(long transferedBytes) {
		this.transferedBytes = transferedBytes;
		transferJob.fileTransferStatusUpdate(this, getStatus());
	}

	@Override
	public void updateTransferedBytes(long total, long speed) {
		setSpeed(speed);
		updateTransferedBytes(total);
	}
}
