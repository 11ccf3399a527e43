package com.calvetro.commons.ftpservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calvetro.ftp.rap.FtpApplication;
import com.calvetro.ftp.rap.userservice.FileDownloadJobImpl;
import com.calvetro.ftp.rap.userservice.FileUploadJobImpl;
import com.calvetro.ftp.rap.userservice.FtpFileDownloadImpl;
import com.calvetro.ftp.rap.userservice.FtpFileUploadImpl;
import com.calvetro.rap.services.DownloadService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.rap.rwt.client.ClientFile;
import org.eclipse.rap.rwt.client.service.ClientFileUploader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start, downloads and uploads through the jobs and the queue, against an FTP server on
 * loopback.
 */
class FtpClientTest {

	@TempDir
	static Path home;
	static FtpServer server;
	static String ftpUrl;
	static IFTPQueue queue;

	@BeforeAll
	static void startServer() throws Exception {
		Files.createDirectories(home.resolve("docs/sub"));
		Files.createDirectories(home.resolve("incoming"));
		Files.writeString(home.resolve("docs/a.txt"), "first file");
		Files.writeString(home.resolve("docs/b.txt"), "second, longer file");

		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.getUserManager().save(user);
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		server = serverFactory.createServer();
		server.start();

		ftpUrl = "ftp://tester:secret@127.0.0.1:" + listener.getPort() + "/";
		queue = new FtpQueueImpl(new FtpManagerImpl(ftpUrl));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static void awaitEnd(FileTransferJob job) throws InterruptedException {
		for (int i = 0; i < 300 && !isEnded(job.getStatus()); i++)
			Thread.sleep(100);
	}

	static boolean isEnded(TransferStatus status) {
		return status == TransferStatus.FINISHED || status == TransferStatus.STOPED || status == TransferStatus.ERROR;
	}

	static String post(HttpClient client, URI uri, String operations, int counter) throws Exception {
		return client.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"head\":{\"rwt_initialize\":" + (counter == 0)
						+ ",\"requestCounter\":" + counter + "},\"operations\":[" + operations + "]}"))
				.build(), BodyHandlers.ofString()).body();
	}

	static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	/**
	 * A browser's UI session: the entry point lists the working directory, and a file dropped on
	 * the row of a folder is uploaded into that folder.
	 */
	@Test
	void startListsTheWorkingDirectoryAndUploadsADropIntoTheRowsFolder() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("http.port", String.valueOf(port));
		System.setProperty("ftp.url", ftpUrl);
		Thread start = new Thread(() -> {
			try {
				FtpApplication.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		start.setDaemon(true);
		start.start();

		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		URI uri = URI.create("http://localhost:" + port + "/ftp");
		HttpResponse<String> page = null;
		for (int i = 0; i < 100 && page == null; i++) {
			try {
				page = client.send(HttpRequest.newBuilder(uri).build(), BodyHandlers.ofString());
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		assertEquals(200, page.statusCode());
		String ui = post(client, uri, "", 0);
		assertTrue(ui.contains("\"docs\"") && ui.contains("\"incoming\"") && ui.contains("\"Download\""), ui);

		URI session = URI.create(uri + "?cid=" + find("\"cid\":\"(\\w+)\"", ui));
		String dropTarget = find("\\[\"create\",\"(\\w+)\",\"rwt.widgets.DropTarget\"", ui);
		String incomingRow = find("\\[\"create\",\"(\\w+)\",\"rwt.widgets.GridItem\",\\{[^}]*\"texts\":\\[\"incoming\"\\]", ui);
		String reply = post(client, session, "[\"notify\",\"" + dropTarget + "\",\"DropAccept\",{\"x\":0,\"y\":0,\"time\":0,"
				+ "\"operation\":\"move\",\"item\":\"" + incomingRow + "\",\"files\":{\"f1\":{\"name\":\"dropped.txt\","
				+ "\"type\":\"text/plain\",\"size\":7}}}]", 1);
		for (int counter = 2; counter < 100 && !reply.contains("\"submit\""); counter++) {
			Thread.sleep(100);
			reply = post(client, session, "", counter);
		}
		String boundary = "dropBoundary";
		HttpResponse<String> uploaded = client.send(HttpRequest
				.newBuilder(uri.resolve(find("\"url\":\"([^\"]+)\"", reply)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
						+ "filename=\"dropped.txt\"\r\nContent-Type: text/plain\r\n\r\ndropped\r\n--" + boundary + "--\r\n"))
				.build(), BodyHandlers.ofString());
		assertEquals(200, uploaded.statusCode());
		assertEquals("dropped", Files.readString(home.resolve("incoming/dropped.txt")));
	}

	@Test
	void downloadsEachFileOfAFolderAndFailsOnAMissingPath() throws Exception {
		Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
		DownloadService downloadService = mock(DownloadService.class);
		doAnswer(invocation -> {
			FtpFileDownloadImpl file = invocation.getArgument(0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			received.put(file.getSourcePath(), out);
			file.transferTo(out);
			return null;
		}).when(downloadService).startDownload(any());

		FileDownloadJobImpl job = new FileDownloadJobImpl(downloadService, queue, "/docs");
		awaitEnd(job);

		assertEquals(TransferStatus.FINISHED, job.getStatus());
		assertEquals(2, job.jobFiles.size());
		assertEquals(2, job.totalNumberOfFiles);
		assertEquals(Files.size(home.resolve("docs/a.txt")) + Files.size(home.resolve("docs/b.txt")),
				job.totalTransferSize);
		assertArrayEquals(Files.readAllBytes(home.resolve("docs/a.txt")), received.get("/docs/a.txt").toByteArray());
		assertArrayEquals(Files.readAllBytes(home.resolve("docs/b.txt")), received.get("/docs/b.txt").toByteArray());

		FileDownloadJobImpl missing = new FileDownloadJobImpl(downloadService, queue, "/docs/missing.txt");
		awaitEnd(missing);
		assertEquals(TransferStatus.ERROR, missing.getStatus());
	}

	@Test
	void stopEndsATransferDuringItsCopyOrBeforeItsTurn() throws Exception {
		AtomicReference<FileDownloadJobImpl> job = new AtomicReference<>();
		DownloadService downloadService = mock(DownloadService.class);
		doAnswer(invocation -> {
			FtpFileDownloadImpl file = invocation.getArgument(0);
			job.get().jobFiles.get(1).stop();
			file.transferTo(new ByteArrayOutputStream() {
				@Override
				public void write(byte[] bytes, int offset, int length) {
					file.stop();
					super.write(bytes, offset, length);
				}
			});
			return null;
		}).when(downloadService).startDownload(any());

		job.set(new FileDownloadJobImpl(downloadService, queue, "/docs"));
		awaitEnd(job.get());

		verify(downloadService, times(1)).startDownload(any());
		assertEquals(TransferStatus.STOPED, job.get().jobFiles.get(0).getStatus());
		assertEquals(TransferStatus.STOPED, job.get().jobFiles.get(1).getStatus());
		assertEquals(TransferStatus.STOPED, job.get().getStatus());
	}

	/**
	 * The upload handler's part is played by asyncExec: it hands the bytes to copy_file_from.
	 */
	static FileUploadJobImpl upload(String name, byte[] bytes) throws InterruptedException {
		ClientFile file = mock(ClientFile.class);
		when(file.getName()).thenReturn(name);
		when(file.getSize()).thenReturn((long) bytes.length);
		AtomicReference<FileUploadJobImpl> job = new AtomicReference<>();
		UISynchronize uiSync = mock(UISynchronize.class);
		doAnswer(invocation -> {
			FtpFileUploadImpl transfer = (FtpFileUploadImpl) job.get().jobFiles.get(0);
			transfer.copy_file_from(name, new ByteArrayInputStream(bytes));
			return null;
		}).when(uiSync).asyncExec(any());

		job.set(new FileUploadJobImpl(queue, uiSync, mock(ClientFileUploader.class), file, "/incoming"));
		awaitEnd(job.get());
		return job.get();
	}

	@Test
	void uploadWritesIntoTheRemoteFolderAndRejectsNestedNames() throws Exception {
		byte[] bytes = "uploaded content".getBytes(StandardCharsets.UTF_8);
		FileUploadJobImpl job = upload("up.txt", bytes);
		assertEquals(TransferStatus.FINISHED, job.getStatus());
		assertArrayEquals(bytes, Files.readAllBytes(home.resolve("incoming/up.txt")));

		FileUploadJobImpl nested = upload("a/b", bytes);
		assertEquals(TransferStatus.ERROR, nested.jobFiles.get(0).getStatus());
		assertEquals(TransferStatus.ERROR, nested.getStatus());
		assertFalse(Files.exists(home.resolve("incoming/a")));
	}

	static FtpFileTransfer child(FileTransferJob job) {
		FtpFileTransfer child = mock(FtpFileTransfer.class, CALLS_REAL_METHODS);
		child.transferJob = job;
		job.add(child);
		return child;
	}

	@Test
	void finalStatusWaitsForResolvingAndEveryChildAndErrorComesFirst() {
		FileTransferJob job = new FileTransferJob() {
			@Override
			public void handleTransferJob() {
			}

			@Override
			public String getSource() {
				return "source";
			}

			@Override
			public String getDestination() {
				return "destination";
			}
		};
		job.queue = mock(IFTPQueue.class);
		FtpFileTransfer failed = child(job);
		FtpFileTransfer stopped = child(job);
		FtpFileTransfer running = child(job);

		failed.setStatus(TransferStatus.ERROR);
		stopped.setStatus(TransferStatus.STOPED);
		assertEquals(TransferStatus.QUEUED, job.getStatus());
		job.doneResolving = true;
		running.setStatus(TransferStatus.RUNNING);
		assertEquals(TransferStatus.QUEUED, job.getStatus());
		running.setStatus(TransferStatus.FINISHED);
		assertEquals(TransferStatus.ERROR, job.getStatus());

		job.jobFiles.clear();
		job.changeStatus(TransferStatus.RUNNING);
		job.checkFinalStatus();
		assertEquals(TransferStatus.FINISHED, job.getStatus());
	}
}
