/*
 * Downloads one remote file into an output stream. startTransfer marks the transfer RUNNING and
 * passes this object to DownloadService.startDownload. transferTo copies the remote content into a
 * given stream. During the copy, a FileTransferListener pushes byte counts and speed to the parent
 * job and raises cancellation when stop has been requested.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;
import com.calvetro.rap.services.DownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.Util;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.eclipse.core.runtime.OperationCanceledException;

public class FtpFileDownloadImpl extends FtpFileTransfer {

	public FileObject source;
	DownloadService downloadService;
	FileTransferListener progressMonitor;

	/**
	 * The size is read from the remote file at construction. A FileSystemException propagates to
	 * FileDownloadJobImpl.handleTransferJob, whose IOException catch sets the parent to ERROR.
	 */
	public FtpFileDownloadImpl(final FileObject source,
			final FileDownloadJobImpl transferJob) throws FileSystemException {
		this.source = source;
		this.transferType = TransferType.DOWNLOAD;
		this.transferJob = transferJob;
		downloadService = transferJob.getDownloadService();
		totalSize = source.getContent().getSize();
		transferedBytes = 0;
		progressMonitor = new FileTransferListener();
		progressMonitor.fileTransferJob = this;

	}

	@Override
	public String getSourceName() {
		return source.getName().getBaseName();
	}

	@Override
	public String getSourcePath() {
		return source.getName().getPath();
	}

	/**
	 * A download has no remote destination, so both destination paths are empty strings.
	 */
	@Override
	public String getDestinationParentPath() {
		return "";
	}

	@Override
	public String getDestinationPath() {
		return "";
	}

	@Override
	public void updateTransferedBytes(long transferedBytes) {
		// Every update also sends the current status to the parent job.
		this.transferedBytes = transferedBytes;
		transferJob.fileTransferStatusUpdate(this, getStatus());
	}

	@Override
	public void updateTransferedBytes(long total, long speed) {
		// The speed is stored first, so the parent sees both values when the total update notifies
		// it.
		setSpeed(speed);
		updateTransferedBytes(total);
	}

	@Override
	public void startTransfer() {
		setStatus(TransferStatus.RUNNING);
		try {
			downloadService.startDownload(this);
		} catch (OperationCanceledException exception) {
			// A cancellation that escapes startDownload ends the transfer as STOPED instead of
			// propagating.
			exception.printStackTrace();
			setStatus(TransferStatus.STOPED);
		}
	}

	@Override
	public void stop() {
		// Only the status changes here. The listener throws at its next progress callback, which
		// ends the copy.
		setStatus(TransferStatus.CANCELING);
	}

	public void transferTo(final OutputStream outputStream)
			throws FileSystemException {

		// A missing source throws with a VFS message key and leaves the status unchanged.
		if (!FileObjectUtils.exists(source)) {
			throw new FileSystemException("vfs.provider/copy-missing-file.error",
					source);
		}

		// Sources without content, such as folders, skip the copy and keep their status, but still
		// print the completion line.
		if (source.getType().hasContent()) {
			final InputStream sourceFileIn = source.getContent().getInputStream();
			try {

				// Uses an 8192000-byte buffer; totalSize is reported as the stream size.
				Util.copyStream(sourceFileIn, outputStream,
						8192000, totalSize,
						progressMonitor);
				// FINISHED is set only after copyStream returns normally.
				setStatus(TransferStatus.FINISHED);
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				setStatus(TransferStatus.STOPED);
			} catch (CopyStreamException e) {
				e.printStackTrace();
				setStatus(TransferStatus.ERROR);
			} finally {
				try {
					// The remote input is closed in every path. The output stream belongs to the
					// caller and is not closed here.
					sourceFileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println(source.getName().getBaseName()
				+ " download complete.");
	}

}
