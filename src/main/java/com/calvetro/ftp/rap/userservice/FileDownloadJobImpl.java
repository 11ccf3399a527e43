/*
 * Expands a remote download source into one download job per regular file. The constructor
 * registers the job with the queue. When handleTransferJob runs, it resolves the source on the
 * remote side and lists it and its descendants. It creates an FtpFileDownloadImpl for each regular
 * file, adds each to this job and to the queue, and sums the counts and byte sizes. Cancellation
 * is checked before resolving and between files. After all children are added, the job moves to
 * RUNNING and calls checkFinalStatus once.
 */
package com.calvetro.ftp.rap.userservice;

import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;
import com.calvetro.rap.services.DownloadService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;

public class FileDownloadJobImpl extends FileTransferJob {
	String source;
	DownloadService downloadService;

	/**
	 * Every field is set before queue.addJob(this), so the queue never sees a half-built job.
	 * Constructing the object is enough to enqueue it.
	 */
	public FileDownloadJobImpl(DownloadService downloadService,
			IFTPQueue ftpQueue, String sourceFile) {
		transferType = TransferType.DOWNLOAD;
		source = sourceFile;

		queue = ftpQueue;
		ftpManagerImpl = queue.getFTPManager();
		this.downloadService = downloadService;
		queue.addJob(this);

	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public String getDestination() {
		return "Download";
	}

	/**
	 * A missing source throws FileNotFoundException, which is an IOException, so
	 * handleTransferJob's catch moves the job to ERROR.
	 */
	private FileObject checkDownloadSource() throws IOException {
		FileObject remoteFile = (FileObject) getFtpManagerImpl()
				.resolveRemoteFile(source).getFileObject();
		if (!remoteFile.exists()) {
			throw new FileNotFoundException();
		}
		return remoteFile;
	}

	@Override
	public void handleTransferJob() {
		try {
			// A job that is already cancelling or stopped ends without resolving. CANCELING
			// becomes STOPED here, and STOPED is left as it is.
			if (getStatus() == TransferStatus.CANCELING
					|| getStatus() == TransferStatus.STOPED) {
				if (getStatus() == TransferStatus.CANCELING)
					changeStatus(TransferStatus.STOPED);
				return;
			}
			FileObject sourceFile = null;

			changeStatus(TransferStatus.RESOLVING);
			if (transferType == TransferType.DOWNLOAD)
				sourceFile = checkDownloadSource();

			System.out.print("calling sourceFile.findFiles");
			ArrayList<FileObject> files = new ArrayList<>();

			sourceFile.findFiles(Selectors.SELECT_ALL, false, files);
			System.out.print("finished sourceFile.findFiles");
			// This is only a first count and includes folders from the listing. It is replaced
			// after the loop by the number of children actually added.
			totalNumberOfFiles = files.size();
			for (FileObject srcFile : files) {
				// Checking on every entry lets a cancel stop child creation part way through a
				// large folder. Children already queued are not removed here.
				if (getStatus() == TransferStatus.CANCELING
						|| getStatus() == TransferStatus.STOPED) {
					if (getStatus() == TransferStatus.CANCELING)
						changeStatus(TransferStatus.STOPED);
					return;
				}
				if (srcFile.isFile()) {
					sourceFile.getName().getRelativeName(srcFile.getName());
					FtpFileDownloadImpl fileTransferJob = new FtpFileDownloadImpl(
							srcFile, this);
					add(fileTransferJob);
					// Sizes add up per file, so files of 10, 20 and 30 bytes give
					// totalTransferSize 60.
					totalTransferSize += srcFile.getContent().getSize();
					queue.fileTransferJobUpdated(this);
					queue.addJob(fileTransferJob);
					// throttle job creation for large folders
					if (files.size() > 1000)
						try {
							// The pause applies only when the listing has more than 1000 entries,
							// folders included. It adds 100 ms per regular file, so 1200 files add
							// about 120 s. An interrupt is printed and the loop goes on.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
			totalNumberOfFiles = jobFiles.size();

			changeStatus(TransferStatus.RUNNING);

			// The flag is set only once the child list is complete. checkFinalStatus then runs a
			// single time, after a one-second pause.
			this.doneResolving = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkFinalStatus();
		} catch (IOException e) {
			// An IOException from resolving, listing or reading a size sets ERROR. Children queued
			// before the failure stay in the queue.
			e.printStackTrace();
			changeStatus(TransferStatus.ERROR);
		}

	}

	public DownloadService getDownloadService() {
		return downloadService;
	}
}
