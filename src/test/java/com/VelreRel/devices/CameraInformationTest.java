package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraInformationActivity;
import com.VelreRel.PushServerChannel;
import com.VelreRel.ManagementActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraDevice;

/** C4: the camera's information and its firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CameraInformationTest {

	private Cameras cams;

	@After
	public void stop() {
		if (cams != null)
			cams.stopService();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the information screen from the camera's settings, as its row does. */
	private CameraInformationActivity openFromManagement() throws Exception {
		ManagementActivity m = cams.open(ManagementActivity.class);
		m.findViewById(R.id.Rl_camera_information).performClick();
		Intent next = shadowOf(m).getNextStartedActivity();
		return Robolectric.buildActivity(CameraInformationActivity.class, next).setup().get();
	}

	private static void upgrade(CameraInformationActivity info) {
		info.findViewById(R.id.Rl_camera_upgrade).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
	}

	@Test
	public void showsTheCameraAndUpgradesItsFirmware() throws Exception {
		cams = new Cameras(true);
		cams.record.latestFirmware = "2.0.0";
		cams.startService();
		CameraDevice camera = cams.cloud.device(cams.uid);
		CameraInformationActivity info = openFromManagement();
		// The upgrade's result comes on the push channel MainActivity keeps open after sign-in.
		PushServerChannel push = new PushServerChannel(info.getApplicationContext(), info);
		push.connect(30000L, 30000L, 2, 10, ByteBuffer.allocate(4096));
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
		push.close(true);
	}

	@Test
	public void offlineCameraRefusesTheUpgrade() throws Exception {
		cams = new Cameras(false);
		cams.record.latestFirmware = "2.0.0";
		cams.startService();
		CameraInformationActivity info = openFromManagement();
		assertEquals(info.getString(R.string.device_state_offline), text(info, R.id.Tv_state));
		assertEquals(info.getString(R.string.unknow), text(info, R.id.Tv_MAC_address_name));

		upgrade(info);
		assertEquals("摄像头不在线", ShadowToast.getTextOfLatestToast());
		AppRun.runUntil(() -> false, 500);
		assertNull(cams.cloud.device(cams.uid).upgradeTo);
		assertEquals("1.0.0", cams.record.firmwareVersion);
	}
}
