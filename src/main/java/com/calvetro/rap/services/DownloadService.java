/*
 * Serves FTP downloads to the browser as an RWT service handler keyed by a random id.
 * startDownload stores a transfer in a map keyed by its source path. It then makes the client open
 * a handler URL that carries that path as the filename parameter. The browser's request reaches
 * service, which answers only for the HTTP session captured at construction and streams the mapped
 * transfer as an attachment. Requests reach service only after a successful register, and
 * unregister removes the handler. The constructor must run inside a UI session.
 */
package com.calvetro.rap.services;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.ftp.rap.userservice.FtpFileDownloadImpl;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.UrlLauncher;
import org.eclipse.rap.rwt.service.ServiceHandler;
import org.eclipse.rap.rwt.service.UISession;

public class DownloadService implements ServiceHandler {

	private String id;
	HttpSession userSession;
	UISession uiSession;
	IFTPManager rapftpManager;
	UISynchronize sync;

	public DownloadService(IFTPManager ftpManager, UISynchronize uiSync) {
		// Asserts run only with -ea; without it a missing session fails on the next line with a
		// NullPointerException.
		assert (RWT.getUISession() != null);
		userSession = RWT.getUISession().getHttpSession();
		uiSession = RWT.getUISession();
		sync = uiSync;
		rapftpManager = ftpManager;
		// The id is a random UUID, so sessions never share it. It is the handler key for register,
		// unregister and the URLs.
		id = calculateId();
	}

	private String calculateId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Any exception is caught, printed and reported as false instead of being thrown.
	 */
	public boolean register() {
		try {
			RWT.getServiceManager().registerServiceHandler(getId(), this);
			return true;
		} catch (Exception e) {
			System.out.println("failed to register download service handler");
			return false;
		}
	}

	public boolean unregister() {
		try {
			RWT.getServiceManager().unregisterServiceHandler(getId());
			return true;
		} catch (Exception e) {
			System.out.println("failed to unregister download service handler");
			return false;
		}
	}

	private String getId() {
		return id;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// check if we are in the expected session context
		if (RWT.getUISession() != null) {
			HttpSession httpSession = RWT.getUISession().getHttpSession();
			// The sessions are compared by identity, so the session object must be the same one
			// stored at construction.
			if (httpSession == this.userSession) {
				// getParameter returns the decoded value, which matches the raw path used as the
				// key at insertion.
				String fileName = request.getParameter("filename");
				// <---------------> custom download logic <---------------->
				FtpFileDownloadImpl downloadFile = listOfFiles.get(fileName);
				if (downloadFile == null)
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				else {
					response.setContentType("application/octet-stream");
					// The length comes from getTotalSize and is set before any of the body is
					// written.
					response.setContentLengthLong(downloadFile.getTotalSize());
					// line breaks, quotes and backslashes would break out of the header value
					String shortFileName = String.valueOf(downloadFile.getSourceName()).replaceAll("[\\r\\n\"\\\\]", "_");
					String contentDisposition = "attachment; filename=\"" + shortFileName + "\"";
					response.setHeader("Content-Disposition", contentDisposition);
					// The body is written straight to the response stream; the next line runs once
					// transferTo returns.
					downloadFile.transferTo(response.getOutputStream());
					System.out.println("Are we waiting to finish");
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public String getURL() {
		return RWT.getServiceManager().getServiceHandlerUrl(this.getId());
	}

	public String createDownloadUrl(String filename) {
		StringBuilder url = new StringBuilder();
		url.append(RWT.getServiceManager().getServiceHandlerUrl(this.getId()));
		url.append('&').append("filename").append('=').append(filename);
		return url.toString();
	}

	/**
	 * Keys are source paths, so a second download of the same path replaces the earlier entry.
	 */
	HashMap<String, FtpFileDownloadImpl> listOfFiles = new HashMap<String, FtpFileDownloadImpl>();

	public String createDownloadUrl(FtpFileDownloadImpl ftpFileTransferImpl) {
		StringBuilder url = new StringBuilder();
		// The handler URL is resolved through the application context of the stored UI session,
		// not through the static RWT lookup.
		url.append(this.uiSession.getApplicationContext().getServiceManager().getServiceHandlerUrl(this.getId()));
		String filename = ftpFileTransferImpl.getSourcePath();
		listOfFiles.put(filename, ftpFileTransferImpl);
		// encoded so that the servlet decodes back the exact map key
		url.append('&').append("filename").append('=')
				.append(filename == null ? null : URLEncoder.encode(filename, StandardCharsets.UTF_8));
		return url.toString();
	}
	
	public void startDownload(FtpFileDownloadImpl ftpFileTransferImpl) {
		// syncExec runs the block on the UI thread and blocks the caller until the URL has been
		// handed to the client.
		sync.syncExec(new Runnable() {
			
			@Override
			public void run() {
				UrlLauncher launcher = uiSession.getClient().getService(UrlLauncher.class);
				String url = DownloadService.this.createDownloadUrl(ftpFileTransferImpl);
				// The browser then requests this URL, and the request is answered by service.
				launcher.openURL(url);
			}
		});
	}

}
