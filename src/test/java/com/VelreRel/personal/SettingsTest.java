package com.VelreRel.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.VelreRel.AboutActivity;
import com.VelreRel.AgreementActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.SetActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

/** The settings screen of the personal center: Wi-Fi only, the update check against the stand-in, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SetActivity openSettings() {
		MainActivity main = PersonalCenterTest.openTab(AppRun.newAccount(PersonalCenterTest.PW));
		main.findViewById(R.id.Rl_set).performClick();
		return Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void wifiOnlyIsKeptAndAboutOpensTheAgreement() {
		SetActivity set = openSettings();
		set.findViewById(R.id.ImgBut_WIFI).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(set).getBoolean("Wifi", false));
		SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertTrue(again.findViewById(R.id.ImgBut_WIFI).isSelected());

		again.findViewById(R.id.Rl_about).performClick();
		Intent about = shadowOf(again).getNextStartedActivity();
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("1.0.0", ((TextView) aboutScreen.findViewById(R.id.Tv_version)).getText().toString());
		aboutScreen.findViewById(R.id.Tv_agreement).performClick();
		assertEquals(AgreementActivity.class.getName(),
				shadowOf(aboutScreen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckSaysUpToDateWhenNothingNewerIsPublished() {
		SetActivity set = openSettings();
		set.findViewById(R.id.Rl_version).performClick();
		assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals("已经是最新版本", text(ShadowDialog.getLatestDialog(), R.id.Tv_hint1));
	}

	/**
	 * The stand-in's build is unsigned, so the app's signature check refuses it: the package is deleted and
	 * no installer is started. (A signed one cannot pass here either: Robolectric cannot collect an APK's
	 * certificates, see the report.)
	 */
	@Test
	public void newerBuildIsOfferedDownloadedAndRefusedForItsSignature() throws Exception {
		AppRun.cloud().update.publish("1.0.1", "Faster live view", "Fixes alarm pictures");
		try {
			SetActivity set = openSettings();
			set.findViewById(R.id.Rl_version).performClick();
			assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
			Dialog offer = ShadowDialog.getLatestDialog();
			assertEquals("发现最新版本", text(offer, R.id.Tv_title));
			assertEquals("Faster live view", text(offer, R.id.Tv_hint1));
			assertEquals("Fixes alarm pictures", text(offer, R.id.Tv_hint2));
			assertEquals(View.INVISIBLE, offer.findViewById(R.id.Tv_hint3).getVisibility());

			offer.findViewById(R.id.Rl_layout1).performClick();
			NotificationManager nm = (NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).size());
			assertTrue(AppRun.runUntil(() -> ShadowLog.getLogsForTag("JSON").stream().anyMatch(l -> l.msg.equals("signature mismatch")), 10000));
			assertTrue(AppRun.cloud().received().contains("GET /v0/apk/app-1.0.1.apk"));
			assertEquals(0, shadowOf(nm).size());
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(Environment.getExternalStorageDirectory().toPath())) {
				assertFalse("the refused package is kept", files.anyMatch(f -> f.toString().endsWith(".apk")));
			}
			assertNull(shadowOf(set).getNextStartedActivity());
		} finally {
			AppRun.cloud().update.withdraw();
		}
	}
}
