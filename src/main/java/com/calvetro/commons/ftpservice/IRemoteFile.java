package com.calvetro.commons.ftpservice;

import java.io.IOException;

public interface IRemoteFile {

	Object getFileObject();

	boolean isFolder() throws IOException;

	String getPath();
}
