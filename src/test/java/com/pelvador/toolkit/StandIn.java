/*
 * Shares one server process, two temporary folders and fixed credentials among all test classes in
 * the JVM. It gives the tests helpers: random source files, the path where the server keeps an
 * object, its open multipart uploads, a wait for the kits' upload threads, and a listener that
 * records callbacks.
 */
package com.pelvador.toolkit;

import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.event.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Starts the stand-in server from stubs/ once for all tests, on 127.0.0.1, and points the kits at it
 * before their classes load.
 */
final class StandIn {
	static final int MIB = 1024 * 1024;
	static final String APP_KEY = "demo-app-key";
	static final String SECRET_KEY = "demo-secret-key";
	static final String USER_ID = "1001";
	static final String SAAS_BUCKET = "pelvador-saas";
	static final String PAAS_BUCKET = "pelvador-paas";
	static Path store;
	static Path files;
	private static Process server;

	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		store = Files.createTempDirectory("pelvador-store");
		files = Files.createTempDirectory("pelvador-files");
		int port;
		// Binds port 0 so the OS picks a free port, then closes the socket so the server process
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs PelvadorStub with this JDK's java launcher in source-file mode; the relative paths
		// mean tests must run from the project root.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/PelvadorStub.java", String.valueOf(port), store.toString())
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (String name : new String[] { "saas", "paas", "api", "oss" }) {
			System.setProperty("pelvador." + name, "http://127.0.0.1:" + port);
		}
		// Polls every 100 ms until a connection is accepted, and gives up after 60 seconds by
		// rethrowing the last failure.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	/** A file of random bytes. */
	static File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		return Files.write(files.resolve(name), data).toFile();
	}

	static Path stored(String bucket, String key) {
		return store.resolve(bucket).resolve(key);
	}

	/** The multipart uploads that are open on the stand-in. */
	static List<Path> openUploads() throws IOException {
		// PelvadorStub keeps one folder per open upload id here, so each path is one open upload.
		Path dir = store.resolve(".uploads");
		try (var list = Files.list(dir)) {
			return list.collect(Collectors.toList());
		}
	}

	/** Waits until every upload thread of both kits has ended. */
	static void awaitUploads() throws InterruptedException {
		// Only threads alive at this call are joined, each for at most 120 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UploadPart || thread instanceof PelvadorUploadKitOld.UploadPart) {
				thread.join(120000);
			}
		}
	}

	/** Records what a caller's listener hears; runs an action once, when the first bytes are through. */
	static class Listener implements ProgressListener {
		/**
		 * Copy-on-write lists, because the kit calls the listener from its upload threads while
		 * the tests read the lists.
		 */
		final List<ProgressEvent> events = new CopyOnWriteArrayList<>();
		final List<List<String>> webinars = new CopyOnWriteArrayList<>();
		/**
		 * getAndSet(null) hands the action to one caller only, so it runs at most once even when
		 * events arrive on several threads.
		 */
		private final AtomicReference<Runnable> onFirstBytes;

		Listener(Runnable onFirstBytes) {
			this.onFirstBytes = new AtomicReference<>(onFirstBytes);
		}

		public void progressChanged(ProgressEvent event) {
			events.add(event);
			Runnable action = event.getEventType() == ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT ? onFirstBytes.getAndSet(null) : null;
			if (action != null) {
				action.run();
			}
		}

		public void webinarCreate(String filePath, String webinarId, String recordId) {
			webinars.add(Arrays.asList(filePath, webinarId, recordId));
		}

		/** The bytes of each transfer event, in the order heard. */
		List<Long> transferred() {
			return events.stream().filter(e -> e.getEventType() == ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT)
					.map(ProgressEvent::getBytes).collect(Collectors.toList());
		}
	}
}
