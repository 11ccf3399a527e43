package com.calvetro.ftp.rap;

import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.ftpservice.FtpManagerImpl;
import com.calvetro.commons.ftpservice.FtpQueueImpl;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.ftpservice.RemoteFileImpl;
import com.calvetro.ftp.rap.userservice.RAPFileTransferServiceImpl;
import com.calvetro.rap.services.DownloadService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.application.AbstractEntryPoint;
import org.eclipse.rap.rwt.service.ServerPushSession;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * One UI session: does the host's part (injection context, UISynchronize over the Display), then
 * shows the working directory as a drop target with a Download button.
 */
public class FtpEntryPoint extends AbstractEntryPoint {

	@Override
	protected void createContents(Composite parent) {
		try {
			IFTPManager manager = new FtpManagerImpl(System.getProperty("ftp.url"));
			IFTPQueue queue = new FtpQueueImpl(manager);
			UISynchronize uiSync = createUISync(parent.getDisplay());
			DownloadService downloadService = new DownloadService(manager, uiSync);
			downloadService.register();
			RWT.getUISession().addUISessionListener(event -> downloadService.unregister());
			// transfers run in the background and reach the browser without a click
			new ServerPushSession().start();

			IEclipseContext context = EclipseContextFactory.create();
			context.set(UISynchronize.class, uiSync);
			context.set(IFTPManager.class, manager);
			context.set(IFTPQueue.class, queue);
			context.set("activeShell", getShell());
			context.set(DownloadService.class, downloadService);
			IFileTransferService fileTransferService = ContextInjectionFactory
					.make(RAPFileTransferServiceImpl.class, context);

			parent.setLayout(new GridLayout());
			Table table = new Table(parent, SWT.MULTI | SWT.BORDER);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			FileObject workingDirectory = (FileObject) manager.getWorkingDirectory().getFileObject();
			for (FileObject child : workingDirectory.getChildren()) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(child.getName().getBaseName());
				item.setData(new RemoteFileImpl(child));
			}
			fileTransferService.customDropCapability(table);

			Button download = new Button(parent, SWT.PUSH);
			download.setText("Download");
			download.addListener(SWT.Selection, event -> {
				List<String> paths = new ArrayList<String>();
				for (TableItem item : table.getSelection()) {
					paths.add(((IRemoteFile) item.getData()).getPath());
				}
				fileTransferService.downloadFiles(paths, null);
			});
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
	}

	private UISynchronize createUISync(Display display) {
		return new UISynchronize() {
			@Override
			public void syncExec(Runnable runnable) {
				display.syncExec(runnable);
			}

			@Override
			public void asyncExec(Runnable runnable) {
				display.asyncExec(runnable);
			}

			@Override
			protected boolean isUIThread(Thread thread) {
				return display.getThread() == thread;
			}

			@Override
			protected void showBusyWhile(Runnable runnable) {
				runnable.run();
			}

			@Override
			protected boolean dispatchEvents() {
				return display.readAndDispatch();
			}
		};
	}
}
