package com.calvetro.commons.ftpservice;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;

/**
 * Reaches the user's FTP server through Commons VFS, e.g. ftp://user:password@localhost:2121/. The
 * folder of that address is the working directory.
 */
public class FtpManagerImpl implements IFTPManager {

	FileObject workingDirectory;

	public FtpManagerImpl(String ftpUrl) throws FileSystemException {
		FileSystemOptions options = new FileSystemOptions();
		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
		workingDirectory = VFS.getManager().resolveFile(ftpUrl, options);
	}

	@Override
	public IRemoteFile resolveRemoteFile(String path) throws IOException {
		return new RemoteFileImpl(workingDirectory.resolveFile(path));
	}

	@Override
	public IRemoteFile getWorkingDirectory() {
		return new RemoteFileImpl(workingDirectory);
	}
}
