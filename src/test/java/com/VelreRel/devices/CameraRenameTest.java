package com.VelreRel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.CameraDetailsSettingsActivity;
import com.VelreRel.ManagementActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

/** Renaming a camera and describing it, from its settings' name row. */
@RunWith(RobolectricTestRunner.class)
public class CameraRenameTest {

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void renamesTheCamera() throws Exception {
		Cameras cams = new Cameras(true);
		cams.start();
		ManagementActivity m = cams.management();
		CameraDetailsSettingsActivity d = AppRun.openFrom(m, m.findViewById(R.id.Rl_equipment_nickname),
				CameraDetailsSettingsActivity.class);
		assertEquals("Hall", ((TextView) d.findViewById(R.id.common_edittext)).getText().toString());

		type(d, R.id.common_edittext, "  ");
		d.findViewById(R.id.btn_right).performClick();
		assertEquals(d.getString(R.string.kc_camera_name_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());

		type(d, R.id.common_edittext, "Garden");
		type(d, R.id.et_camera_details, "By the back door");
		d.findViewById(R.id.btn_right).performClick();
		assertTrue(AppRun.runUntil(d::isFinishing, 10000));
		assertEquals("Garden", cams.record.title);
		assertEquals("By the back door", cams.record.description);

		shadowOf(m).receiveResult(d.getIntent(), Activity.RESULT_OK, shadowOf(d).getResultIntent());
		assertEquals("Garde...", ((TextView) m.findViewById(R.id.Tv_nickname)).getText().toString());
	}
}
