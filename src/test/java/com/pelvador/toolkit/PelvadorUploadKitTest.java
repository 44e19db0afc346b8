/*
 * Exercises PelvadorUploadKit end to end against the server that StandIn starts. It covers key
 * naming, SaaS uploads with and without an OSS callback, type 2 uploads to the PaaS bucket,
 * pausing and resuming through the checkpoint, cancelling, a repeated call for a file still
 * uploading, and refusals. Most tests start an upload that runs on kit threads, call
 * StandIn.awaitUploads, then compare the stored object with the source and read what the
 * StandIn.Listener recorded. A listener given an action runs it on the first transfer event, which
 * is how stopUpload and abortUpload get called mid-upload.
 */
package com.pelvador.toolkit;

import static com.pelvador.toolkit.StandIn.APP_KEY;
import static com.pelvador.toolkit.StandIn.MIB;
import static com.pelvador.toolkit.StandIn.PAAS_BUCKET;
import static com.pelvador.toolkit.StandIn.SAAS_BUCKET;
import static com.pelvador.toolkit.StandIn.SECRET_KEY;
import static com.pelvador.toolkit.StandIn.USER_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.model.Callback;
import com.pelvador.toolkit.StandIn.Listener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PelvadorUploadKitTest {
	private PelvadorUploadKit kit;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void init() {
		// Runs before every test because some tests call initData with a type or a wrong secret,
		// and each test should start from the plain two-argument set-up.
		kit = PelvadorUploadKit.getInstance();
		kit.initData(APP_KEY, SECRET_KEY);
	}

	private static void assertStored(File file, String bucket, String key) throws Exception {
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(StandIn.stored(bucket, key)));
	}

	@Test
	public void initDataMakesTheKitEnabled() {
		assertTrue(kit.isEnable());
	}

	@Test
	public void getKeyNamesSupportedFilesAndRefusesOthers() {
		// The expected keys sit under demand/, keep the extension in its own case (.WAV), and work
		// for a name with a space and several dots.
		assertEquals("demand/f6d8b886335927d46fad323c60335d09.mp4", kit.getKey(new File("clip.mp4")));
		assertEquals("demand/abe16192aa9a025891143a702ad6f0ef.WAV", kit.getKey(new File("My Clip.v2.WAV")));
		// Refused files get error strings in place of a key: notes.txt and null give the
		// PelvadorError prefix, while a name with no extension or made only of an extension gives
		// hallError.
		assertEquals("PelvadorError:ErrorMsg=上传文件格式不正确，只支持音、视频类文件上传！", kit.getKey(new File("notes.txt")));
		assertEquals("hallError:ErrorMsg=上传文件格式不正确！", kit.getKey(new File("README")));
		assertEquals("hallError:ErrorMsg=上传文件格式不正确！", kit.getKey(new File(".mp4")));
		assertEquals("PelvadorError:ErrorMsg=请设置上传文件", kit.getKey(null));
	}

	@Test
	public void uploadsToTheSaasBucketAndBuildsAWebinar() throws Exception {
		// This local HTTP server receives the OSS callback: it keeps the body PelvadorStub posts
		// once the upload completes and answers 200 with JSON, which PelvadorStub passes back as
		// its reply.
		AtomicReference<String> callbackBody = new AtomicReference<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			callbackBody.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"Status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		receiver.start();
		try {
			Callback callback = new Callback();
			callback.setCallbackUrl("http://127.0.0.1:" + receiver.getAddress().getPort() + "/uploaded");
			callback.setCallbackBody("bucket=${bucket}&object=${object}&size=${size}");
			File file = StandIn.file("flash.mp4", 3 * MIB);
			Listener listener = new Listener(null);
			String key = kit.uploadAndBuildWebinar(USER_ID, file, "Flash video", "Flash", callback, listener);
			assertEquals(kit.getKey(file), key);
			StandIn.awaitUploads();
			assertStored(file, SAAS_BUCKET, key);
			assertEquals("bucket=" + SAAS_BUCKET + "&object=" + key + "&size=" + file.length(), callbackBody.get());
			// For 3 MiB of data the test expects exactly three transfer events of 1,048,576 bytes
			// each.
			assertEquals(Arrays.asList((long) MIB, (long) MIB, (long) MIB), listener.transferred());
			assertEquals(1, listener.webinars.size());
			assertEquals(key, listener.webinars.get(0).get(0));
			assertNotNull(listener.webinars.get(0).get(1));
			assertNotNull(listener.webinars.get(0).get(2));
			assertFalse(new File(file + ".ucp").exists());
		} finally {
			receiver.stop(0);
		}
	}

	@Test
	public void type2UploadsToThePaasBucketAndBuildsTheRecordThenTheWebinar() throws Exception {
		// With type 2 the test expects the PaaS bucket; PelvadorStub hands out credentials for
		// that bucket only, and its PaaS create-demand returns just a record_id.
		kit.initData(APP_KEY, SECRET_KEY, 2);
		File file = StandIn.file("h5.mp4", 3 * MIB);
		Listener listener = new Listener(null);
		String key = kit.uploadAndBuildWebinar(USER_ID, file, "H5 video", "H5", null, listener);
		StandIn.awaitUploads();
		assertStored(file, PAAS_BUCKET, key);
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, key)));
		// Two webinarCreate calls are expected for the same key: first with a null webinar id and
		// a record id, then one with a webinar id.
		assertEquals(2, listener.webinars.size());
		assertEquals(key, listener.webinars.get(0).get(0));
		assertNull(listener.webinars.get(0).get(1));
		assertFalse(listener.webinars.get(0).get(2).isEmpty());
		assertEquals(key, listener.webinars.get(1).get(0));
		assertFalse(listener.webinars.get(1).get(1).isEmpty());
	}

	@Test
	public void stopUploadPausesAndASecondUploadSendsOnlyTheMissingParts() throws Exception {
		File file = StandIn.file("pause.mp4", 12 * MIB);
		String key = kit.getKey(file);
		// stopUpload runs inside the listener on the first transfer event, while the upload thread
		// is still sending.
		Listener paused = new Listener(() -> kit.stopUpload(key));
		kit.uploadAndBuildWebinar(null, file, "Paused", "Pause", null, paused);
		StandIn.awaitUploads();
		assertTrue(paused.webinars.isEmpty());
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, key)));
		assertTrue(new File(file + ".ucp").exists());

		Listener resumed = new Listener(null);
		assertEquals(key, kit.uploadAndBuildWebinar(null, file, "Paused", "Pause", null, resumed));
		StandIn.awaitUploads();
		// The resumed run's first transfer event must be at least 1 MiB but less than the file,
		// and all events must add up to exactly 12,582,912 bytes, so parts kept by the checkpoint
		// are counted once and not resent.
		long done = resumed.transferred().get(0);
		assertTrue(done >= MIB && done < file.length());
		assertEquals(file.length(), resumed.transferred().stream().mapToLong(Long::longValue).sum());
		assertStored(file, SAAS_BUCKET, key);
		assertEquals(1, resumed.webinars.size());
		assertFalse(new File(file + ".ucp").exists());
	}

	@Test
	public void abortUploadCancelsOnTheServerAndDeletesTheCheckpoint() throws Exception {
		File file = StandIn.file("cancel.mp4", 12 * MIB);
		String key = kit.getKey(file);
		// After abortUpload, PelvadorStub's .uploads folder must be empty, showing the multipart
		// upload was aborted on the server and not only dropped locally.
		Listener cancelled = new Listener(() -> kit.abortUpload(key));
		kit.uploadAndBuildWebinar(null, file, "Cancelled", "Cancel", null, cancelled);
		StandIn.awaitUploads();
		assertTrue(cancelled.webinars.isEmpty());
		assertTrue(StandIn.openUploads().isEmpty());
		assertFalse(new File(file + ".ucp").exists());
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, key)));

		Listener again = new Listener(null);
		kit.uploadAndBuildWebinar(null, file, "Cancelled", "Cancel", null, again);
		StandIn.awaitUploads();
		assertStored(file, SAAS_BUCKET, key);
		assertEquals(1, again.webinars.size());
	}

	@Test
	public void theSameFileWhileUploadingGivesItsKeyAndNoSecondUpload() throws Exception {
		File file = StandIn.file("twice.mp4", 12 * MIB);
		Listener first = new Listener(null);
		Listener second = new Listener(null);
		String key = kit.uploadAndBuildWebinar(null, file, "Twice", "Twice", null, first);
		// This call comes right after the first one returns, while that upload runs; it must
		// return the same key, and its listener must never hear an event or a webinar.
		assertEquals(key, kit.uploadAndBuildWebinar(null, file, "Twice", "Twice", null, second));
		StandIn.awaitUploads();
		assertEquals(1, first.webinars.size());
		assertTrue(second.events.isEmpty());
		assertTrue(second.webinars.isEmpty());
	}

	@Test
	public void refusesAnUnknownUserAndFilesWithoutAKey() throws Exception {
		File unknown = StandIn.file("unknown-user.mp4", MIB);
		// PelvadorStub only knows the user ids listed in its properties, so an unknown id makes
		// the call return null.
		assertNull(kit.uploadAndBuildWebinar("999", unknown, "Unknown", "Unknown", null, new Listener(null)));
		File notes = StandIn.file("notes.txt", MIB);
		Listener listener = new Listener(null);
		assertEquals("文件类型错误", kit.uploadAndBuildWebinar(null, notes, "Notes", "Notes", null, listener));
		assertEquals("文件类型错误", kit.uploadAndBuildWebinar(null, null, "None", "None", null, listener));
		StandIn.awaitUploads();
		assertTrue(listener.events.isEmpty());
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, kit.getKey(unknown))));
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, kit.getKey(notes))));
	}

	@Test
	public void stopAndAbortRefuseEmptyAndUnknownKeys() {
		assertFalse(kit.stopUpload(""));
		assertFalse(kit.stopUpload("demand/unknown.mp4"));
		assertFalse(kit.abortUpload(""));
		assertFalse(kit.abortUpload("demand/unknown.mp4"));
	}

	@Test
	public void aWrongSecretLeavesTheKitDisabled() throws Exception {
		// The test expects an empty app key to leave the kit enabled from init(). A wrong secret,
		// which PelvadorStub answers with 403 on the sign check, must disable the kit and make
		// uploads return the not-initialised error.
		kit.initData("", SECRET_KEY);
		assertTrue(kit.isEnable());
		kit.initData(APP_KEY, "wrong-secret");
		assertFalse(kit.isEnable());
		assertEquals("PelvadorError:ErrorMsg=请先初始化SDK",
				kit.uploadAndBuildWebinar(null, StandIn.file("disabled.mp4", MIB), "Disabled", "Disabled", null, null));
	}
}
