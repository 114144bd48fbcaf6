package com.VelreRel.push;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash handler CamApplication installs writes uncaught exceptions to its log. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		String why = "camera thread failed " + System.nanoTime();
		Thread t = new Thread(() -> {
			throw new IllegalStateException(why);
		}, "camera-worker");
		t.start();
		t.join();
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash/crash.log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Uncaught exception in thread camera-worker"));
		assertTrue(text, text.contains("java.lang.IllegalStateException: " + why));
		assertTrue(text, text.contains("at com.VelreRel.push.CrashLogTest"));
	}
}
