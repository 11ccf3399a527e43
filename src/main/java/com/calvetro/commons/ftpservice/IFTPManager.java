package com.calvetro.commons.ftpservice;

import java.io.IOException;

public interface IFTPManager {

	/**
	 * path is absolute on the server or relative to the working directory; the file need not
	 * exist.
	 */
	IRemoteFile resolveRemoteFile(String path) throws IOException;

	IRemoteFile getWorkingDirectory();
}
