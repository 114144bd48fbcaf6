package com.VelreRel.liveview;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.renvidex.AppRun;

import cloudstub.CameraMedia;
import cloudstub.CloudStub;

/**
 * What the live view tests share: a signed-in account with one camera on the cloud stand-in, the cloud
 * service MainActivity starts, and an H.264 decoder that counts the frames queued into it.
 */
final class LiveView {

	private static final AtomicInteger next = new AtomicInteger();

	final CloudStub cloud = AppRun.cloud();
	final String uid = "VRLIVE" + String.format("%04d", next.incrementAndGet());
	/** H.264 units (SPS, PPS, slices) the decoder got. */
	final AtomicInteger decoderInput;
	private ServiceController<CloudTalkService> service;
	ActivityController<VideoActivity> screen;

	LiveView(boolean online) {
		String account = AppRun.newAccount("secret1");
		cloud.addCamera(account, uid, "Porch", online);
		AppRun.signIn(account, "secret1");
		// Each test's media ports lie apart from the others'.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pref_rtp_min_port", 42000 + next.get() * 20).commit();
		decoderInput = AppRun.countingH264Decoder();
		service = AppRun.startCloudService();
	}

	CameraMedia camera() {
		return CameraMedia.of(cloud, uid);
	}

	/** Opens the live view as the camera list does, with the transport the drawer UI would pick. */
	VideoActivity open(Device device, int transport) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra("VelreRel.intent.EXTRA_DEVICE", device);
		intent.putExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", transport);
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
	}
}
