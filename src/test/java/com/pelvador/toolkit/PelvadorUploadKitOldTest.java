/*
 * Runs PelvadorUploadKitOld against the server that StandIn starts. One test uploads a file, then
 * checks the stored bytes and the single webinarCreate call. The other test stops and then aborts
 * an upload from inside the listener, and checks what each step leaves behind. Each test waits on
 * the upload threads with StandIn.awaitUploads before it checks anything.
 */
package com.pelvador.toolkit;

import static com.pelvador.toolkit.StandIn.APP_KEY;
import static com.pelvador.toolkit.StandIn.MIB;
import static com.pelvador.toolkit.StandIn.SAAS_BUCKET;
import static com.pelvador.toolkit.StandIn.SECRET_KEY;
import static com.pelvador.toolkit.StandIn.USER_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvador.toolkit.StandIn.Listener;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PelvadorUploadKitOldTest {
	private PelvadorUploadKitOld kit;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void init() {
		kit = PelvadorUploadKitOld.getInstance();
		kit.initData(APP_KEY, SECRET_KEY);
		assertTrue(kit.isEnable());
	}

	@Test
	public void uploadsAndBuildsAWebinar() throws Exception {
		File file = StandIn.file("old.mp3", 3 * MIB);
		Listener listener = new Listener(null);
		String key = kit.uploadAndBuildWebinar(USER_ID, file, "Old video", "Old", null, listener);
		StandIn.awaitUploads();
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(StandIn.stored(SAAS_BUCKET, key)));
		assertEquals(1, listener.webinars.size());
		assertEquals(key, listener.webinars.get(0).get(0));
		assertFalse(listener.webinars.get(0).get(1).isEmpty());
	}

	@Test
	public void stopUploadKeepsTheCheckpointAndAbortUploadDropsIt() throws Exception {
		File file = StandIn.file("old-pause.mp4", 12 * MIB);
		File checkpoint = new File(file + ".ucp");
		// The key is built here because the listener's actions need it before any key is returned;
		// the test expects the old kit to name the file from its name without the extension.
		String key = "demand/" + Md5Encode.getMD5("old-pause") + ".mp4";
		Listener paused = new Listener(() -> kit.stopUpload(key));
		kit.uploadAndBuildWebinar(null, file, "Old paused", "Old", null, paused);
		StandIn.awaitUploads();
		assertTrue(paused.webinars.isEmpty());
		assertTrue(checkpoint.exists());

		// Aborting the second run, on the same file, must delete the checkpoint that the first run
		// kept, leave no multipart upload open on the server and store no object.
		Listener cancelled = new Listener(() -> kit.abortUpload(key));
		kit.uploadAndBuildWebinar(null, file, "Old paused", "Old", null, cancelled);
		StandIn.awaitUploads();
		assertTrue(cancelled.transferred().get(0) >= MIB);
		assertTrue(cancelled.webinars.isEmpty());
		assertFalse(checkpoint.exists());
		assertTrue(StandIn.openUploads().isEmpty());
		assertFalse(Files.exists(StandIn.stored(SAAS_BUCKET, key)));
	}
}
