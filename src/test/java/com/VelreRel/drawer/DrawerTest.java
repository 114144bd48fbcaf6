package com.VelreRel.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraHistoryActivity;
import com.VelreRel.ResetPassword;
import com.VelreRel.SDRecordListActivity;
import com.VelreRel.VideoActivity;
import com.VelreRel.android.Device;
import com.VelreRel.sso.SSOLoginActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.Camera;
import cloudstub.CameraLan;
import cloudstub.CameraListApi;

/** The drawer screen and LAN discovery: DeviceListActivity with its drawer pages. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void myCamerasListsCloudAndLanCamerasAndOpenLiveView() throws Exception {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		d.cloud.addCamera(d.account, d.uid(2), "Garden", true);
		CameraLan lan = CameraLan.start(d.cloud);
		try {
			lan.plugIn(d.uid(2));
			String garden = "Garden | Online | 127.0.0.1:" + d.cloud.device(d.uid(2)).camera.httpPort;
			d.signIn();
			d.open(null);
			d.await("Hall | Online", garden);
			assertTrue(lan.probes() > 0);
			// The drawer tells the cloud where the phone is: its public address and NAT type.
			assertTrue(d.cloud.received().stream().anyMatch(l -> l.startsWith("POST /v1/set_location ") && l.contains("\"nat\"")));

			// A camera off the LAN plays as the NAT types say: a camera of type 0 gets UDP to its own ports (4).
			d.tapRow(d.rows().indexOf("Hall | Online"));
			Intent live = AppRun.nextStarted(d.activity, 5000);
			assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
			assertEquals(d.uid(1), ((Device) live.getSerializableExtra("VelreRel.intent.EXTRA_DEVICE")).getUid());
			assertEquals(4, live.getIntExtra("VelreRel.intent.EXTRA_MEDIA_TRANSPORT", -1));
		} finally {
			lan.close();
			d.cloudService.destroy();
		}
	}

	@Test
	public void forcedFirmwareUpdateFromTheList() {
		Drawer d = new Drawer();
		Camera cam = d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		cam.latestFirmware = "1.2.0";
		cam.firmwareForced = true;
		d.signIn();
		d.open(null);
		d.await("Hall | Online");

		d.tapRow(0);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(d.activity.getString(R.string.device_list_firmware_force_update_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue("the camera was not upgraded",
				AppRun.runUntil(() -> "1.2.0".equals(d.cloud.device(d.uid(1)).camera.firmwareVersion), 15000));
		d.cloudService.destroy();
	}

	@Test
	public void forcedFirmwareUpdateWaitsForAnOfflineCamera() {
		Drawer d = new Drawer();
		Camera cam = d.cloud.addCamera(d.account, d.uid(1), "Hall", false);
		cam.latestFirmware = "1.2.0";
		cam.firmwareForced = true;
		d.signIn();
		d.open(null);
		d.await("Hall | Offline");

		d.tapRow(0);
		assertEquals(d.activity.getString(R.string.device_list_firmware_force_update_offline),
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(d.activity).getNextStartedActivity());
		d.cloudService.destroy();
	}

	@Test
	public void cloudGoesOfflineAndComesBack() {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		d.signIn();
		d.open(null);
		d.await("Hall | Online");

		// The cloud service loses the cloud: every camera shows offline.
		d.cloudService.destroy();
		d.await("Hall | Offline");

		// The network comes back: the list is fetched again.
		RuntimeEnvironment.getApplication().sendBroadcast(Drawer.connectivity());
		d.await("Hall | Online");
	}

	@Test
	public void sharedCamerasAndAboutFromTheDrawer() {
		Drawer d = new Drawer();
		String owner = "owner-" + d.account;
		d.cloud.addAccount(owner, "secret2");
		d.cloud.addCamera(owner, d.uid(1), "Porch", true);
		d.cloud.addCamera(d.account, d.uid(2), "Hall", true);
		CameraListApi.share(d.cloud, d.uid(1), d.account);
		d.signIn();
		d.open(null);
		d.await("Hall | Online");

		d.tapEntry(R.id.share_cameras);
		assertEquals(d.activity.getString(R.string.device_list_more_share_camera),
				((TextView) d.activity.findViewById(R.id.title_text)).getText().toString());
		d.await("Porch | Online");
		assertEquals(1, d.rows().size());
		d.tapRow(0);
		Intent live = AppRun.nextStarted(d.activity, 10000);
		assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
		assertTrue(live.getBooleanExtra("fromshare", false));

		d.tapEntry(R.id.about);
		assertEquals(d.activity.getString(R.string.device_list_more_about),
				((TextView) d.activity.findViewById(R.id.title_text)).getText().toString());
		d.cloudService.destroy();
	}

	@Test
	public void accountPageChangesPasswordAndSignsOut() {
		Drawer d = new Drawer();
		d.signIn();
		d.open(null);
		d.tapEntry(R.id.accout_manage);
		assertEquals(d.account, ((TextView) d.activity.findViewById(R.id.account_name)).getText().toString());

		d.activity.findViewById(R.id.fix_pwd_entry).performClick();
		assertEquals(ResetPassword.class.getName(),
				shadowOf(d.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		d.activity.findViewById(R.id.btn_showDialog).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		Intent login = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(SSOLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(d.activity.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(d.activity).getString("pref_app_account", null));
		d.cloudService.destroy();
	}

	@Test
	public void ownCameraRowOpensHistoryRecordingsAndShare() {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		d.signIn();
		d.openFromStart("Hall");
		d.await("Hall | Online");
		View row = d.expand(0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_delete_share).getVisibility());

		row.findViewById(R.id.btn_history).performClick();
		Intent history = AppRun.nextStarted(d.activity, 5000);
		assertEquals(CameraHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(d.uid(1), history.getStringExtra("uid"));
		assertEquals("Hall", history.getStringExtra("username"));

		// Recordings: the dialog offers the phone's and the SD card's; the SD card's list gets the camera.
		row.findViewById(R.id.viewFile).performClick();
		GridView sources = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.sharegridview);
		assertEquals(2, sources.getAdapter().getCount());
		sources.performItemClick(null, 1, 1);
		Intent sd = AppRun.nextStarted(d.activity, 5000);
		assertEquals(SDRecordListActivity.class.getName(), sd.getComponent().getClassName());
		assertEquals(d.uid(1), ((Device) sd.getSerializableExtra("Device")).getUid());
		assertTrue(sd.hasExtra("nattype"));

		// Share: the cloud gives a share id, which the share dialog sends on.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		row.findViewById(R.id.btn_share).performClick();
		assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != before, 10000));
		assertTrue(d.cloud.received().stream().anyMatch(l -> l.contains("/v1/app/share_do") && l.contains(d.uid(1))));
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.sharegridview)).performItemClick(null, 1, 1);
		String text = shadowOf(d.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches(".*\\?share_id=[0-9a-f]{16}"));
		d.cloudService.destroy();
	}

	@Test
	public void sharedCameraRowGivesTheCameraBack() {
		Drawer d = new Drawer();
		String owner = "owner-" + d.account;
		d.cloud.addAccount(owner, "secret2");
		d.cloud.addCamera(owner, d.uid(1), "Porch", true);
		CameraListApi.share(d.cloud, d.uid(1), d.account);
		d.signIn();
		d.open(null);
		d.tapEntry(R.id.share_cameras);
		d.await("Porch | Online");
		View row = d.expand(0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_share).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_setting).getVisibility());

		row.findViewById(R.id.btn_delete_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue("the share was not given back",
				AppRun.runUntil(() -> d.cloud.sharedWith(d.uid(1)).isEmpty() && d.rows().isEmpty(), 10000));
		assertEquals(owner, d.cloud.device(d.uid(1)).camera.owner);
		d.cloudService.destroy();
	}
}
