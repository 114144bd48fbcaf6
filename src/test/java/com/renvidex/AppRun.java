package com.renvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import com.VelreRel.MainActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.utils.AccUtil;
import com.android.VideoCodec.H264Decoder;

import cloudstub.CloudStub;

/**
 * Runs the app as Android would under Robolectric, against the cloud stand-in of stubs/cloud on
 * loopback: one stand-in for the whole test run, whose address reaches the app through the
 * renvidex.server property that Const reads.
 */
public final class AppRun {

	private static CloudStub cloud;
	private static final AtomicInteger accounts = new AtomicInteger();

	private AppRun() {
	}

	public static synchronized CloudStub cloud() {
		if (cloud == null) {
			try {
				cloud = CloudStub.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("renvidex.server", cloud.url());
			System.setProperty("renvidex.analytics", cloud.analytics().url());
		}
		return cloud;
	}

	/** Starts the stand-in again on the address the app already knows, after a test stopped it. */
	public static synchronized void restartCloud() {
		try {
			cloud = CloudStub.start(cloud.port());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new account on the cloud stand-in: a phone number no other account of this run has. */
	public static String newAccount(String password) {
		String name = String.format("130%08d", accounts.incrementAndGet());
		cloud().addAccount(name, password);
		return name;
	}

	/**
	 * Signs in as the app does on a start with an account stored by an earlier login to this cloud: the
	 * splash authenticates and logs in with it by itself. Returns the intent of the screen it opens next
	 * (MainActivity, or the login screen if the login failed).
	 */
	public static Intent signIn(String account, String password) {
		cloud();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_server_urls", cloud.url()).putString("pref_app_account", account)
				.putString("pref_app_password", password).commit();
		// Robolectric keeps one queue of started activities for the whole app: only the splash's count.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash, 15000);
		assertNotNull("the splash opened nothing", next);
		// The account's profile, as the earlier login on the login screen stored it.
		AccUtil.getInstance(splash).setUserInfo(PreferenceManager.getDefaultSharedPreferences(splash)
				.getString("pref_app_sid", ""), account);
		return next;
	}

	/** Signs in and opens MainActivity with the intent the splash starts it with. */
	public static MainActivity openMain(String account, String password) {
		Intent main = signIn(account, password);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** The camera tab's row (CameraAdapter) of the camera with that name, waiting until the list shows it. */
	public static View cameraRow(MainActivity main, String name) {
		ListView list = main.findViewById(R.id.listview_Camera);
		View[] row = new View[1];
		assertTrue("the camera tab shows no " + name, runUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView place = list.getChildAt(i).findViewById(R.id.TV_Camera_Place);
				if (place != null && place.getText().toString().equals(name))
					return (row[0] = list.getChildAt(i)) != null;
			}
			return false;
		}, 15000));
		return row[0];
	}

	/** Clicks the button, and builds the screen the app starts on that click from the intent it starts it with. */
	public static <T extends Activity> T openFrom(Activity from, View button, Class<T> screen) {
		button.performClick();
		Intent next = nextStarted(from, 10000);
		assertNotNull("the click opened nothing", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The app's stored sign-in becomes one the cloud does not know: a token it never gave. */
	public static void forgetSignIn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_app_token", "0000").commit();
	}

	/** Starts the cloud service as MainActivity does (Robolectric only records startService) and waits until it is online. */
	public static ServiceController<CloudTalkService> startCloudService() {
		ServiceController<CloudTalkService> service = Robolectric.buildService(CloudTalkService.class).create()
				.startCommand(0, 1);
		assertTrue("the cloud service did not come online", runUntil(() -> service.get().isOnline(), 15000));
		return service;
	}

	/** An H.264 decoder (Robolectric's MediaCodec) that counts the units (SPS, PPS, slices) queued into it. */
	public static AtomicInteger countingH264Decoder() {
		AtomicInteger units = new AtomicInteger();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(ByteBuffer in, ByteBuffer out) -> {
					if (in.remaining() > 4 && in.get(in.position()) == 0 && in.get(in.position() + 3) == 1)
						units.incrementAndGet();
					in.position(in.limit());
				}));
		return units;
	}

	/** Records seconds of a 64x48 clip through the app's recorder as the live view does: 15 frames and 8000 samples a second. */
	public static File recordClip(File f, int seconds) {
		f.getParentFile().mkdirs();
		H264Decoder.initRecoder(f.getPath(), 64, 48, 30);
		for (int i = 0; i < seconds * 15; i++) {
			H264Decoder.recordVideo(new byte[] { 0, 0, 0, 1, (byte) (i == 0 ? 0x67 : 0x41), (byte) i, 7, 9 }, 8);
			H264Decoder.recordAudio(new byte[1066], 1066);
		}
		H264Decoder.closeRecoder();
		return f;
	}

	/** A small picture, as a camera uploads its alarm pictures and cover. */
	public static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The grid position of a day of the month the app's calendar grid shows (the messages' and the SD card's). */
	public static int dayPosition(GridView grid, int day) {
		boolean inMonth = false;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			int cell = Integer.parseInt(((String) grid.getAdapter().getItem(i)).split("\\.")[0]);
			inMonth = inMonth || cell == 1;
			if (inMonth && cell == day)
				return i;
		}
		throw new AssertionError("no day " + day);
	}

	/** Lets the main looper and the app's own threads run until the condition holds. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** A finger dragged over the view from (x, fromY) to (x, toY) in that many steps, then lifted. */
	public static void drag(View v, float x, float fromY, float toY, int steps) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= steps; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / steps, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 20, MotionEvent.ACTION_UP, x, toY, 0));
	}

	/** The next activity the given one starts, waiting for it. */
	public static Intent nextStarted(Activity activity, long timeoutMs) {
		Intent[] next = new Intent[1];
		runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/**
	 * Opens the live view the app started with that intent and, once the decoder gets its frames, takes a
	 * snapshot and records seconds of it as a user does, then closes it. The display hands the video view
	 * its surface first (Robolectric has no renderer to do it).
	 */
	public static void snapshotAndRecord(Intent live, AtomicInteger decoded, int seconds) {
		assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, live).setup();
		assertTrue("no frames reached the decoder", runUntil(() -> decoded.get() > 20, 20000));
		((TextureView) screen.get().findViewById(R.id.video_texture)).setSurfaceTexture(new SurfaceTexture(false));
		screen.get().findViewById(R.id.Rl_photograph).performClick();
		screen.get().findViewById(R.id.Rl_record).performClick();
		runUntil(() -> false, seconds * 1000);
		screen.get().findViewById(R.id.Rl_record).performClick();
		screen.pause().stop().destroy();
	}
}
