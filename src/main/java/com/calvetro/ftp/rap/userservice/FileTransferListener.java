/*
 * Receives progress callbacks from Util.copyStream and forwards them to one IFtpFileTransfer, with
 * at most one speed update per UPDATE_INTERVAL seconds. While that transfer is CANCELING, it
 * aborts the copy by throwing OperationCanceledException out of the callback.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

import java.time.Instant;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.eclipse.core.runtime.OperationCanceledException;

public class FileTransferListener implements CopyStreamListener {

	long real_total = 0;
	long real_size = 0;
	int num_files = 0;
	int file_index = 1;

	Instant instant;
	long instant_size = 0;

	IFtpFileTransfer fileTransferJob;

	/**
	 * The interval is in seconds and is passed to Instant.plusSeconds.
	 */
	static int UPDATE_INTERVAL = 1;

	@Deprecated
	public void bytesTransferred(CopyStreamEvent event) {
	}

	@Override
	public void bytesTransferred(long total, int size, long streamSize) {
		// The exception unwinds through copyStream to the transfer, which catches it and sets
		// STOPED.
		if (fileTransferJob.getStatus() == TransferStatus.CANCELING)
			throw new OperationCanceledException();

		// The first callback reports bytes without a speed and opens the first time window.
		if (instant == null) {
			instant = Instant.now().plusSeconds(UPDATE_INTERVAL);
			instant_size = real_total + total;
			fileTransferJob.updateTransferedBytes(total);
		} else if (Instant.now().isAfter(instant)) {
			instant = Instant.now().plusSeconds(UPDATE_INTERVAL);

			if (fileTransferJob.getStatus() == TransferStatus.CANCELING)
				throw new OperationCanceledException();

			long transferred = real_total + total;
			// Speed is the number of bytes since the last report. For example, 5,000,000 then
			// 7,000,000 gives 2,000,000 over a window of at least one interval.
			fileTransferJob.updateTransferedBytes(total, transferred - instant_size);
			instant_size = transferred;
		}
	}

}
