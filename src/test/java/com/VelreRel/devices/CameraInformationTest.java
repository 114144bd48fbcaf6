package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraInformationActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.android.Device;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraDevice;

/** The camera's information and its firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CameraInformationTest {

	private Cameras cams;

	@After
	public void stop() {
		if (cams != null)
			cams.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the information screen from the camera's settings; the upgrade's result comes on the push channel MainActivity keeps open. */
	private CameraInformationActivity openFromManagement() throws Exception {
		ManagementActivity m = cams.management();
		return AppRun.openFrom(m, m.findViewById(R.id.Rl_camera_information), CameraInformationActivity.class);
	}

	/** The op 44 requests (network facts) the cloud passed on to the camera. */
	private long asked(Device device) {
		return cams.cloud.received().stream().filter(l -> l.startsWith("POST /v1/send ")
				&& l.contains(device.getMsgToken()) && l.contains("\"op\":44")).count();
	}

	private static void upgrade(CameraInformationActivity info) {
		info.findViewById(R.id.Rl_camera_upgrade).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
	}

	@Test
	public void showsTheCameraAndUpgradesItsFirmware() throws Exception {
		cams = new Cameras(true);
		cams.record.latestFirmware = "2.0.0";
		cams.start();
		CameraDevice camera = cams.cloud.device(cams.uid);
		CameraInformationActivity info = openFromManagement();
		assertTrue("no network facts", AppRun.runUntil(() -> text(info, R.id.Tv_MAC_address_name).equals(camera.mac), 10000));
		assertEquals(cams.uid, text(info, R.id.Tv_equipmentID_name));
		assertEquals("127.0.0.1", text(info, R.id.Tv_IP_address_name));
		assertEquals("HomeWiFi", text(info, R.id.Tv_WIFI_address_name));
		assertEquals("80", text(info, R.id.Tv_WIFI_signal_strength_state));
		assertEquals("1.0.0", text(info, R.id.Tv_camera_version));

		upgrade(info);
		assertEquals("升级中...", text(info, R.id.Tv_camera_version));
		assertTrue("the upgrade's result did not show",
				AppRun.runUntil(() -> text(info, R.id.Tv_camera_version).equals("2.0.0"), 20000));
		assertEquals("2.0.0", cams.record.firmwareVersion);
	}

	@Test
	public void offlineCameraRefusesTheUpgrade() throws Exception {
		cams = new Cameras(false);
		cams.record.latestFirmware = "2.0.0";
		cams.start();
		CameraInformationActivity info = openFromManagement();
		assertEquals(info.getString(R.string.device_state_offline), text(info, R.id.Tv_state));
		assertEquals(info.getString(R.string.unknow), text(info, R.id.Tv_MAC_address_name));

		upgrade(info);
		assertEquals("摄像头不在线", ShadowToast.getTextOfLatestToast());
		AppRun.runUntil(() -> false, 500);
		assertNull(cams.cloud.device(cams.uid).upgradeTo);
		assertEquals("1.0.0", cams.record.firmwareVersion);
	}

	@Test
	public void stoppingAClientFailsEveryRequestStillOpen() throws Exception {
		cams = new Cameras(false);
		cams.start();
		CameraInformationActivity info = openFromManagement();
		// A client as the screen builds one for its requests.
		Device device = (Device) info.getIntent().getExtras().getSerializable("Device");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(info);
		CloudTalkClient client = new CloudTalkClient(new BroadcastReceiverChannel(), prefs.getString("pref_app_messaging_token", null), device.getMsgToken(),
				prefs.getString("pref_app_messaging_server", ""), prefs.getString("pref_app_device_uid", null));
		client.start();
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		CloudTalkCallback callback = new CloudTalkCallback() {
			public void onResponse(CloudTalkRequest request, CloudTalkResponse response) {
			}

			public void onError(CloudTalkRequest request, Throwable caught) {
				errors.add(caught);
			}
		};
		// The camera is asked for its network facts (op 44) by its settings and this screen, then twice by the client.
		assertTrue(AppRun.runUntil(() -> asked(device) == 2, 10000));
		for (int i = 0; i < 2; i++)
			client.request(new URI(device.getMsgUrl()), device.getUid(), new CloudTalkRequest("custom", 1, "getMemoryUsage", null,
					new JSONObject().put("cmd", 1).put("op", 44), 30), callback);
		// The offline camera answers neither.
		assertTrue(AppRun.runUntil(() -> asked(device) == 4, 10000));
		client.stop();
		assertEquals(2, errors.size());
	}
}
