package com.VelreRel.liveview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.renvidex.AppRun;

import cloudstub.CameraMedia;
import cloudstub.CloudStub;

/**
 * What the live view tests share: a signed-in account with one camera on the cloud stand-in, the cloud
 * service MainActivity starts, the camera as the camera list hands it to VideoActivity, and an H.264
 * decoder (Robolectric's MediaCodec) that counts the frames queued into its input buffers.
 */
final class LiveView {

	private static final AtomicInteger next = new AtomicInteger();

	final CloudStub cloud = AppRun.cloud();
	final String account = "live" + next.incrementAndGet() + "@example.com";
	final String uid = "VRLIVE" + String.format("%04d", next.get());
	/** H.264 units (SPS, PPS, slices) the decoder got. */
	final AtomicInteger decoderInput = new AtomicInteger();
	private ServiceController<CloudTalkService> service;
	ActivityController<VideoActivity> screen;

	LiveView(boolean online) {
		cloud.addAccount(account, "secret1");
		cloud.addCamera(account, uid, "Porch", online);
		assertNotNull("no sign-in", AppRun.signIn(account, "secret1"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Each test's media ports lie apart from the others'.
		prefs.edit().putInt("pref_rtp_min_port", 42000 + next.get() * 20).commit();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(ByteBuffer in, ByteBuffer out) -> {
					if (in.remaining() > 4 && in.get(in.position()) == 0 && in.get(in.position() + 3) == 1)
						decoderInput.incrementAndGet();
					in.position(in.limit());
				}));
		service = Robolectric.buildService(CloudTalkService.class).create().startCommand(0, 1);
		assertTrue("the cloud service did not come online", AppRun.runUntil(() -> service.get().isOnline(), 15000));
	}

	CameraMedia camera() {
		return CameraMedia.of(cloud, uid);
	}

	/** The camera as the camera list builds it from /v1/app/cameras (CameraFragment). */
	Device device() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		JSONArray cameras = new CloudTalkUserClient(new URI(cloud.url()), "/v1", 5000)
				.cameras_list(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""))
				.getJSONArray("cameras");
		for (int i = 0; i < cameras.length(); i++) {
			JSONObject json = cameras.getJSONObject(i);
			if (!json.getString("uid").equals(uid))
				continue;
			Device device = new Device();
			device.setUid(uid);
			device.setName(json.getString("title"));
			device.setState(json.getBoolean("online") ? Device.State.ONLINE : Device.State.OFFLINE);
			JSONObject messaging = json.getJSONObject("messaging");
			device.setMsgServer(messaging.getString("server"));
			device.setMsgUrl(messaging.getString("url"));
			device.setMsgToken(messaging.getString("mtoken"));
			return device;
		}
		return null;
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
