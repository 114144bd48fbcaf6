package com.VelreRel.liveview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import com.VelreRel.MainActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.service.CloudTalkService;
import com.VelreRel.drawer.Drawer;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraMedia;

/**
 * What the live view tests share: the camera Porch of a new account, its live view opened as the app opens
 * it (the camera tab's cover, or a row of the drawer reached from the start), and an H.264 decoder that
 * counts the units queued into it.
 */
final class LiveView {

	private static final AtomicInteger next = new AtomicInteger();

	final Drawer drawer = new Drawer();
	final String uid = drawer.uid(1);
	/** H.264 units (SPS, PPS, slices) the decoder got. */
	final AtomicInteger decoderInput = AppRun.countingH264Decoder();
	private ServiceController<CloudTalkService> service;
	ActivityController<VideoActivity> screen;

	LiveView(boolean online) {
		drawer.cloud.addCamera(drawer.account, uid, "Porch", online);
	}

	CameraMedia camera() {
		return CameraMedia.of(drawer.cloud, uid);
	}

	/** Signs in, and taps the camera's cover on the camera tab (MainActivity starts the cloud service). */
	VideoActivity fromCameraTab() {
		MainActivity main = AppRun.openMain(drawer.account, "secret1");
		service = AppRun.startCloudService();
		AppRun.cameraRow(main, "Porch").findViewById(R.id.Iv_camera).performClick();
		return open(main);
	}

	/** Signs in, reaches the drawer from the start and waits until it shows this row of the camera. */
	Drawer drawer(String row) {
		drawer.signIn();
		drawer.openFromStart("Porch");
		drawer.await(row);
		return drawer;
	}

	/** Builds the live view the app started from that screen. */
	VideoActivity open(Activity from) {
		// Each test's media ports lie apart from the others'.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pref_rtp_min_port", 42000 + next.incrementAndGet() * 20).commit();
		Intent intent = AppRun.nextStarted(from, 10000);
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		return screen.get();
	}

	void close() {
		if (screen != null)
			screen.pause().stop().destroy();
		screen = null;
	}

	void stop() {
		close();
		ShadowMediaCodec.clearCodecs();
		if (service != null)
			service.destroy();
		if (drawer.cloudService != null)
			drawer.cloudService.destroy();
	}
}
