package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.VelreRel.ManagementActivity;
import com.VelreRel.SettingItemActivity;
import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.drawer.Drawer;
import com.renvidex.AppRun;
import com.renvidex.R;
import com.quarotec.cloudencrypt.CloudDataEncrypt;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.CloudTalkResponse;

import cloudstub.Camera;
import cloudstub.CameraDevice;

/**
 * The camera's settings, shown from the camera and changed on it through the messaging server: from the
 * camera tab's row (ManagementActivity) and from the drawer row's Settings (SettingItemActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

	private Cameras cams;

	@After
	public void stop() {
		if (cams != null)
			cams.stop();
	}

	private static boolean selected(Activity a, int id) {
		return a.findViewById(id).isSelected();
	}

	@Test
	public void managementShowsAndChangesLampFlipAndVoice() throws Exception {
		cams = new Cameras(true);
		cams.start();
		CameraDevice camera = cams.cloud.device(cams.uid);
		camera.motionAlarm = 1;
		ManagementActivity m = cams.management();
		assertTrue("the camera's settings did not show",
				AppRun.runUntil(() -> selected(m, R.id.Ib_alarm_inform_switch), 10000));
		assertFalse(selected(m, R.id.Ib_lamp_switch));

		m.findViewById(R.id.Ib_lamp_switch).performClick();
		m.findViewById(R.id.Ib_lamp_mirror).performClick();
		m.findViewById(R.id.Ib_voice_switch).performClick();
		assertTrue("the camera did not change", AppRun.runUntil(
				() -> camera.led == 1 && camera.flip == 1 && camera.mirror == 0 && camera.micMute == 1, 10000));

		ManagementActivity again = cams.management();
		assertTrue(selected(again, R.id.Ib_lamp_switch));
		assertTrue(selected(again, R.id.Ib_lamp_mirror));
		assertFalse(selected(again, R.id.Ib_voice_switch));
		assertTrue(selected(again, R.id.Ib_alarm_inform_switch));
	}

	/**
	 * Every screen's client hears every reply on the messaging broadcast: one whose request has ended
	 * (here it could not be sent) must not take a reply to a session it never had.
	 */
	@Test
	public void aClientGivesNoOtherSessionsReplyToItsCallback() throws Exception {
		BroadcastReceiverChannel channel = new BroadcastReceiverChannel();
		CloudTalkClient client = new CloudTalkClient(channel, "app", "camera", "server", "auid");
		client.start();
		AtomicInteger errors = new AtomicInteger(), responses = new AtomicInteger();
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		client.request(new URI("http://127.0.0.1:" + gone.getLocalPort()), "CAM1",
				new CloudTalkRequest("custom", 1, "getVolume", null, new JSONObject(), 30), new CloudTalkCallback() {
					public void onResponse(CloudTalkRequest request, CloudTalkResponse response) {
						responses.incrementAndGet();
					}
					public void onError(CloudTalkRequest request, Throwable caught) {
						errors.incrementAndGet();
					}
				});
		assertTrue(AppRun.runUntil(() -> errors.get() == 1, 10000));

		JSONObject reply = new JSONObject().put("namespace", "custom").put("message", new JSONObject())
				.put("header", new JSONObject().put("version", 1).put("name", "getVolume").put("session", "another"));
		channel.onReceive(RuntimeEnvironment.getApplication(), new Intent("CTALK_CLOUD_MESSAGE")
				.putExtra("CTALK_MESSAGE_MIME_TYPE", "application/x-cloud-talk")
				.putExtra("CTALK_MESSAGE_BYTE_ARRAY", CloudDataEncrypt.EncryptAES(reply.toString().getBytes("UTF-8"))));
		client.stop();
		assertEquals(0, responses.get());
	}

	@Test
	public void offlineCameraCannotBeSet() throws Exception {
		cams = new Cameras(false);
		cams.start();
		ManagementActivity m = cams.management();
		assertFalse(m.findViewById(R.id.Ib_lamp_switch).isEnabled());
		assertFalse(m.findViewById(R.id.Ib_alarm_inform_switch).isEnabled());
	}

	/** A finger's tap at x on the view. */
	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean on(Activity a, int item) {
		return ((Checkable) a.findViewById(item).findViewById(R.id.setting_switch)).isChecked();
	}

	private static int volume(Activity a) {
		return ((SeekBar) a.findViewById(R.id.setting_seekbar)).getProgress();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingItemFromTheDrawerChangesTheCamera() throws Exception {
		Drawer d = new Drawer();
		Camera record = d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		record.latestFirmware = "2.0.0";
		CameraDevice camera = d.cloud.device(d.uid(1));
		camera.volume = 40;
		camera.motionAlarm = 1;
		SettingItemActivity s = Cameras.settings(d);
		assertTrue("the camera's values did not show",
				AppRun.runUntil(() -> volume(s) == 40 && on(s, R.id.alert_switch) && on(s, R.id.volume_switch), 10000));
		assertEquals("Hall", ((TextView) s.findViewById(R.id.camera_name_entry).findViewById(R.id.setting_desc)).getText()
				.toString());

		View bar = s.findViewById(R.id.setting_seekbar);
		tap(bar, bar.getWidth() / 4);
		tap(s.findViewById(R.id.alert_switch).findViewById(R.id.setting_switch), 5);
		assertTrue("the camera did not change", AppRun.runUntil(
				() -> camera.volume == volume(s) && camera.volume < 40 && camera.audio == 1 && camera.motionAlarm == 0, 10000));
		tap(s.findViewById(R.id.volume_switch).findViewById(R.id.setting_switch), 5);
		assertTrue("voice did not turn off", AppRun.runUntil(() -> camera.audio == 0, 10000));

		// Minutes between two alarm notices (PushServerChannel reads them): the phone's setting, not the camera's.
		((Spinner) s.findViewById(R.id.miunte_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs().getInt("CURRENT_SERVICE_POSITION", 0));
		s.findViewById(R.id.setting_notify).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = dialog.findViewById(R.id.tp_notify_time_set);
		picker.setCurrentHour(1);
		picker.setCurrentMinute(30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90, prefs().getInt("CURRENT_SERVICE_POSITION", 0));

		s.onBack(null);
		SettingItemActivity again = Cameras.settings(d);
		assertTrue(AppRun.runUntil(() -> volume(again) == camera.volume && !on(again, R.id.alert_switch)
				&& !on(again, R.id.volume_switch), 10000));
		assertEquals("1 " + again.getString(R.string.hour) + " 30 " + again.getString(R.string.minute),
				((TextView) again.findViewById(R.id.txt_miunute_show)).getText().toString());

		again.findViewById(R.id.firmware_update).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue("the camera did not upgrade", AppRun.runUntil(() -> record.firmwareVersion.equals("2.0.0"), 10000));
	}

	@Test
	public void alarmSwitchToggledWithoutATouchChangesTheCamera() throws Exception {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		CameraDevice camera = d.cloud.device(d.uid(1));
		camera.motionAlarm = 1;
		SettingItemActivity s = Cameras.settings(d);
		assertTrue("the camera's values did not show", AppRun.runUntil(() -> on(s, R.id.alert_switch), 10000));

		// A key or an accessibility service clicks the switch: no touch reaches it.
		s.findViewById(R.id.alert_switch).findViewById(R.id.setting_switch).performClick();
		assertFalse(on(s, R.id.alert_switch));
		assertTrue("the camera did not change", AppRun.runUntil(() -> camera.motionAlarm == 0, 10000));
	}
}
