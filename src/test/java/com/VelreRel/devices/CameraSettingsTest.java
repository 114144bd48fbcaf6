package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CallPoliceActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.SettingItemActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraDevice;

/** C3: the camera's settings, shown from the camera and changed on it through the messaging server. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

	private Cameras cams;

	@After
	public void stop() {
		if (cams != null)
			cams.stopService();
	}

	private static boolean selected(android.app.Activity a, int id) {
		return a.findViewById(id).isSelected();
	}

	@Test
	public void managementShowsAndChangesLampFlipAndVoice() throws Exception {
		cams = new Cameras(true);
		cams.startService();
		CameraDevice camera = cams.cloud.device(cams.uid);
		camera.motionAlarm = 1;
		ManagementActivity m = cams.open(ManagementActivity.class);
		assertTrue("the camera's settings did not show",
				AppRun.runUntil(() -> selected(m, R.id.Ib_alarm_inform_switch), 10000));
		assertFalse(selected(m, R.id.Ib_lamp_switch));

		m.findViewById(R.id.Ib_lamp_switch).performClick();
		m.findViewById(R.id.Ib_lamp_mirror).performClick();
		m.findViewById(R.id.Ib_voice_switch).performClick();
		assertTrue("the camera did not change", AppRun.runUntil(
				() -> camera.led == 1 && camera.flip == 1 && camera.mirror == 0 && camera.micMute == 1, 10000));

		ManagementActivity again = cams.open(ManagementActivity.class);
		assertTrue(selected(again, R.id.Ib_lamp_switch));
		assertTrue(selected(again, R.id.Ib_lamp_mirror));
		assertFalse(selected(again, R.id.Ib_voice_switch));
		assertTrue(selected(again, R.id.Ib_alarm_inform_switch));
	}

	@Test
	public void callPoliceTogglesTheMotionAlarm() throws Exception {
		cams = new Cameras(true);
		cams.startService();
		CameraDevice camera = cams.cloud.device(cams.uid);
		CallPoliceActivity c = cams.open(CallPoliceActivity.class);
		assertTrue(AppRun.runUntil(() -> selected(c, R.id.Ib_voice_switch), 10000));
		assertFalse(selected(c, R.id.Ib_alarm_inform_switch));

		c.findViewById(R.id.Rl_alarm_inform_switch).performClick();
		assertTrue(AppRun.runUntil(() -> camera.motionAlarm == 1, 10000));
		assertTrue(selected(c, R.id.Ib_alarm_inform_switch));

		CallPoliceActivity again = cams.open(CallPoliceActivity.class);
		assertTrue(AppRun.runUntil(() -> selected(again, R.id.Ib_alarm_inform_switch), 10000));
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void settingItemTurnsVoiceOffAndSetsTheAlarmInterval() throws Exception {
		cams = new Cameras(true);
		cams.startService();
		CameraDevice camera = cams.cloud.device(cams.uid);
		camera.volume = 40;
		SettingItemActivity s = cams.open(SettingItemActivity.class);
		View voice = s.findViewById(R.id.volume_switch).findViewById(R.id.setting_switch);
		assertTrue(AppRun.runUntil(() -> ((android.widget.Checkable) voice).isChecked(), 10000));

		tap(voice);
		assertTrue("voice did not turn off", AppRun.runUntil(() -> camera.audio == 0 && camera.volume == 40, 10000));

		s.findViewById(R.id.setting_notify).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = dialog.findViewById(R.id.tp_notify_time_set);
		picker.setCurrentHour(1);
		picker.setCurrentMinute(30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.runUntil(() -> true, 200);
		assertEquals(90, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("CURRENT_SERVICE_POSITION", 0));

		SettingItemActivity again = cams.open(SettingItemActivity.class);
		AppRun.runUntil(() -> true, 500);
		assertEquals("1 " + again.getString(R.string.hour) + " 30 " + again.getString(R.string.minute),
				((TextView) again.findViewById(R.id.txt_miunute_show)).getText().toString());
		assertEquals(90, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("CURRENT_SERVICE_POSITION", 0));
	}

	@Test
	public void offlineCameraShowsItCannotBeSet() throws Exception {
		cams = new Cameras(false);
		cams.record.latestFirmware = "2.0.0";
		cams.startService();
		ManagementActivity m = cams.open(ManagementActivity.class);
		assertFalse(m.findViewById(R.id.Ib_lamp_switch).isEnabled());
		assertFalse(m.findViewById(R.id.Ib_alarm_inform_switch).isEnabled());

		SettingItemActivity s = cams.open(SettingItemActivity.class);
		s.findViewById(R.id.firmware_update).performClick();
		assertEquals(s.getString(R.string.kc_camera_offline), ShadowToast.getTextOfLatestToast());
	}
}
