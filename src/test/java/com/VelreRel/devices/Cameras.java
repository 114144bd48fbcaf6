package com.VelreRel.devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.VelreRel.android.Device;
import com.VelreRel.android.service.CloudTalkService;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import com.renvidex.AppRun;

import cloudstub.Camera;
import cloudstub.CloudStub;

/**
 * What the camera screen tests share: a signed-in account with one camera on the cloud stand-in,
 * the cloud service MainActivity starts, and the camera as the camera list hands it to its row
 * actions (the "Device" extra).
 */
final class Cameras {

	private static final AtomicInteger next = new AtomicInteger();

	final CloudStub cloud = AppRun.cloud();
	final String account = "devices" + next.incrementAndGet() + "@example.com";
	final String uid = "VRCAM" + String.format("%05d", next.get());
	/** The camera's record in the cloud. */
	final Camera record;
	private ServiceController<CloudTalkService> service;

	/** Adds the account and its camera, and signs the app in as that account. */
	Cameras(boolean online) {
		cloud.addAccount(account, "secret1");
		record = cloud.addCamera(account, uid, "Hall", online);
		assertNotNull("no sign-in", AppRun.signIn(account, "secret1"));
	}

	/** Starts the cloud service as MainActivity does (Robolectric only records startService) and waits until it is online. */
	CloudTalkService startService() {
		service = Robolectric.buildService(CloudTalkService.class).create().startCommand(0, 1);
		assertTrue("the cloud service did not come online", AppRun.runUntil(() -> service.get().isOnline(), 15000));
		return service.get();
	}

	void stopService() {
		if (service != null)
			service.destroy();
	}

	/** The camera as the camera list builds it from /v1/app/cameras (CameraFragment). */
	Device device() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		JSONObject data = new CloudTalkUserClient(new URI(cloud.url()), "/v1", 5000)
				.cameras_list(prefs.getString("pref_app_token", ""), prefs.getString("pref_app_sid", ""));
		JSONArray cameras = data.getJSONArray("cameras");
		for (int i = 0; i < cameras.length(); i++) {
			JSONObject json = cameras.getJSONObject(i);
			if (!json.getString("uid").equals(uid))
				continue;
			Device device = new Device();
			device.setUid(json.getString("uid"));
			device.setName(json.getString("title"));
			device.setState(json.getBoolean("online") ? Device.State.ONLINE : Device.State.OFFLINE);
			device.setFirmware(json);
			device.setHttpPort(json.getJSONObject("http").getInt("port"));
			device.setHttpUri(json.getJSONObject("http").getString("uri"));
			JSONObject messaging = json.getJSONObject("messaging");
			device.setMsgServer(messaging.getString("server"));
			device.setMsgUrl(messaging.getString("url"));
			device.setMsgToken(messaging.getString("mtoken"));
			device.setShareStatus(0);
			return device;
		}
		return null;
	}

	/** A camera screen opened as a row action of the camera list opens it. */
	<T extends Activity> T open(Class<T> screen) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("Device", device());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
