package com.calvetro.ftp.rap;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.rap.rwt.application.Application;
import org.eclipse.rap.rwt.application.Application.OperationMode;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;
import org.eclipse.rap.rwt.engine.RWTServlet;
import org.eclipse.rap.rwt.engine.RWTServletContextListener;

/**
 * The start: serves the RAP application from embedded Jetty on localhost. Settings: ftp.url, the
 * user's FTP server (e.g. ftp://user:password@localhost:2121/), and http.port (8080).
 */
public class FtpApplication implements ApplicationConfiguration {

	@Override
	public void configure(Application application) {
		// blocking dialogs and syncExec run on the session's UI thread
		application.setOperationMode(OperationMode.SWT_COMPATIBILITY);
		application.addEntryPoint("/ftp", FtpEntryPoint.class, null);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("http.port", 8080);
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// RAP writes its resources (rwt-resources) into this folder, DefaultServlet serves them
		context.setResourceBase(Files.createTempDirectory("ftp-rap").toString());
		context.setInitParameter(CONFIGURATION_PARAM, FtpApplication.class.getName());
		context.addEventListener(new RWTServletContextListener());
		context.addServlet(RWTServlet.class, "/ftp");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		System.out.println("Open http://localhost:" + port + "/ftp");
		server.join();
	}
}
