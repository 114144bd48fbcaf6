package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraDeleteActivity;
import com.VelreRel.ManagementActivity;
import com.me.renvidex.utility.CameraDetailDBHelper;
import com.me.renvidex.utility.CameraInfoDBHelper;
import com.renvidex.AppRun;
import com.renvidex.R;

/** C6: deleting a camera from the account, from its delete screen and from its settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeleteTest {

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
		Cameras cams = new Cameras(true);
		File cover = cover(cams.uid);
		CameraDeleteActivity d = cams.open(CameraDeleteActivity.class);
		d.findViewById(R.id.devices_delete_button).performClick();
		assertEquals(d.getString(R.string.kc_alert_read_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(AppRun.device(cams.uid));

		d.findViewById(R.id.cb_read_text).performClick();
		d.findViewById(R.id.devices_delete_button).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertNull("the camera is still listed", AppRun.device(cams.uid));
		assertFalse(cover.exists());
	}

	@Test
	public void settingsRemoveDropsTheCameraAndItsRows() throws Exception {
		Cameras cams = new Cameras(true);
		File cover = cover(cams.uid);
		// The row the camera list keeps for the camera (CameraFragment).
		CameraInfoDBHelper names = new CameraInfoDBHelper(RuntimeEnvironment.getApplication(), "CameraInfoDataBase", null, 1);
		ContentValues cv = new ContentValues();
		cv.put("_uid", cams.uid);
		cv.put("_name", "Hall");
		names.insert("CameraMSG", cv);
		ManagementActivity m = cams.open(ManagementActivity.class);
		m.findViewById(R.id.Ib_lamp_switch).performClick();

		m.findViewById(R.id.But_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_layout2).performClick();
		assertTrue(m.isFinishing());
		assertNull("the camera is still listed", AppRun.device(cams.uid));
		assertFalse(cover.exists());
		CameraDetailDBHelper details = new CameraDetailDBHelper(m, "CameraDetailDataBase", null, 1);
		Cursor c = details.query("select * from CameraDetailMSG where _uid=?", new String[] { cams.uid });
		assertEquals(0, c.getCount());
		c.close();
		c = names.query("select _name from CameraMSG where _uid=?", new String[] { cams.uid });
		assertTrue(c.moveToFirst());
		assertEquals("my camera", c.getString(0));
		c.close();
	}
}
