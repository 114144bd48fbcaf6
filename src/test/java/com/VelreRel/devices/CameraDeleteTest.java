package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.VelreRel.CameraDeleteActivity;
import com.VelreRel.ManagementActivity;
import com.VelreRel.SettingItemActivity;
import com.VelreRel.drawer.Drawer;
import com.me.renvidex.utility.CameraDetailDBHelper;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CameraDevice;

/** Deleting a camera from the account, from the drawer's settings and from the camera tab's. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeleteTest {

	private Cameras cams;

	@After
	public void stop() {
		if (cams != null)
			cams.stop();
	}

	/** The cover the camera list keeps for the camera. */
	private static File cover(String uid) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/temp", uid + ".jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		out.close();
		return f;
	}

	@Test
	public void deleteScreenReleasesTheCameraOnceConfirmed() throws Exception {
		Drawer d = new Drawer();
		d.cloud.addCamera(d.account, d.uid(1), "Hall", true);
		SettingItemActivity s = Cameras.settings(d);
		File cover = cover(d.uid(1));
		CameraDeleteActivity del = AppRun.openFrom(s, s.findViewById(R.id.delete_camera), CameraDeleteActivity.class);
		del.findViewById(R.id.devices_delete_button).performClick();
		assertEquals(del.getString(R.string.kc_alert_read_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(d.cloud.device(d.uid(1)));

		del.findViewById(R.id.cb_read_text).performClick();
		del.findViewById(R.id.devices_delete_button).performClick();
		assertTrue(AppRun.runUntil(() -> del.isFinishing(), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		assertNull("the cloud still has the camera", d.cloud.device(d.uid(1)));
		assertFalse(cover.exists());
		shadowOf(s).receiveResult(del.getIntent(), Activity.RESULT_OK, null);
		assertTrue(s.isFinishing());

		// The drawer comes to the front again.
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		android.callActivityOnPause(d.activity);
		android.callActivityOnResume(d.activity);
		assertTrue("the drawer still lists the camera", AppRun.runUntil(() -> d.rows().isEmpty(), 10000));
	}

	@Test
	public void managementRemoveDropsTheCameraAndItsRows() throws Exception {
		cams = new Cameras(true);
		cams.start();
		File cover = cover(cams.uid);
		CameraDevice camera = cams.cloud.device(cams.uid);
		camera.motionAlarm = 1;
		camera.flip = 1;
		ManagementActivity m = cams.management();
		// The camera's settings, as ManagementActivity keeps them (CameraDetailMSG), once the camera has answered.
		assertTrue(AppRun.runUntil(() -> m.findViewById(R.id.Ib_alarm_inform_switch).isSelected()
				&& m.findViewById(R.id.Ib_lamp_mirror).isSelected(), 10000));
		m.findViewById(R.id.Ib_lamp_switch).performClick();

		m.findViewById(R.id.But_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
		assertTrue(AppRun.runUntil(() -> m.isFinishing(), 10000));
		assertNull("the cloud still has the camera", cams.cloud.device(cams.uid));
		assertFalse(cover.exists());
		CameraDetailDBHelper details = new CameraDetailDBHelper(m, "CameraDetailDataBase", null, 1);
		Cursor c = details.query("select * from CameraDetailMSG where _uid=?", new String[] { cams.uid });
		assertEquals(0, c.getCount());
		c.close();
		// The name the camera tab stored for it (CameraFragment).
		CameraInfoDBHelper names = new CameraInfoDBHelper(m, "CameraInfoDataBase", null, 1);
		c = names.query("select _name from CameraMSG where _uid=?", new String[] { cams.uid });
		assertTrue(c.moveToFirst());
		assertEquals("my camera", c.getString(0));
		c.close();
	}
}
