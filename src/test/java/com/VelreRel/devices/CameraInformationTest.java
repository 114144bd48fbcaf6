package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraInformationActivity;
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
}
