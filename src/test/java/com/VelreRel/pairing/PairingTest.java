package com.VelreRel.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.VelreRel.AddCameraNameActivity;
import com.VelreRel.AddCameraWaitActivity;
import com.VelreRel.AddOneActivity;
import com.VelreRel.AddTwoActivity;
import com.VelreRel.CamApplication;
import com.VelreRel.CameraSettingsWifiActivity;
import com.VelreRel.MainActivity;
import com.VelreRel.QrCodeActivity;
import com.VelreRel.SendSoundActivity;
import com.VelreRel.data.Wifi;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.me.renvidex.TApplication;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.CloudStub;
import cloudstub.Pairing;

/** Adding a camera from the camera tab's "+" by QR code or sound wave, the wait for the bind, and the Wi-Fi screen's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairingTest.SignalWifiManager.class)
public class PairingTest {

	/** Robolectric's WifiManager, with the signal level worked out from the RSSI as Android does (-100 to -55 dBm). */
	@Implements(WifiManager.class)
	public static class SignalWifiManager extends ShadowWifiManager {
		@Implementation
		protected static int calculateSignalLevel(int rssi, int numLevels) {
			return Math.max(0, Math.min(numLevels - 1, (rssi + 100) * (numLevels - 1) / 45));
		}
	}

	private static final String PW = "secret99";

	private CloudStub cloud;

	@Before
	public void setUp() throws java.io.IOException {
		cloud = AppRun.cloud();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((CamApplication) RuntimeEnvironment.getApplication()).initcachedir();
		TApplication.tag = 0;
		// What the phone's Wi-Fi scan finds: "Home" twice (weak, then strong) and the open "Cafe".
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(network("Home", "00:11:22:33:44:01", -85, "[WPA2-PSK-CCMP][ESS]"),
				network("Cafe", "00:11:22:33:44:02", -60, "[ESS]"),
				network("Home", "00:11:22:33:44:03", -45, "[WPA2-PSK-CCMP][ESS]")));
	}

	@Test
	public void pairingByQrCodeBindsTheCameraAndListsIt() throws Exception {
		MainActivity main = AppRun.openMain(AppRun.newAccount(PW), PW);
		CameraSettingsWifiActivity wifiScreen = wifiScreen(main, R.id.Tv_Qr_code);

		ListView networks = chooseFrom(wifiScreen);
		assertEquals(Arrays.asList("Home 3", "Cafe 2"), names(networks));
		networks.performItemClick(null, 0, 0);
		assertEquals("Home", ((TextView) wifiScreen.findViewById(R.id.tv_wifi_ssid)).getText().toString());
		// A passphrase longer than the 32 bytes of the bind key (Wi-Fi allows up to 63).
		((EditText) wifiScreen.findViewById(R.id.password_input)).setText("homepass1 for the whole family and guests");
		click(wifiScreen, R.string.next);

		Intent toQr = shadowOf(wifiScreen).getNextStartedActivity();
		assertEquals(QrCodeActivity.class.getName(), toQr.getComponent().getClassName());
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, toQr).setup().get();
		// The camera reads the code on the screen and announces itself to the cloud.
		String uid = Pairing.hear(cloud, read((ImageView) qr.findViewById(R.id.Iv_qr_code)));
		qr.findViewById(R.id.But_next2).performClick();
		qr.findViewById(R.id.But_next3).performClick();

		Intent toWait = shadowOf(qr).getNextStartedActivity();
		assertEquals("Home", ((Wifi) toWait.getSerializableExtra("Wifi")).getSSID());
		ActivityController<AddCameraWaitActivity> waiting = Robolectric.buildActivity(AddCameraWaitActivity.class, toWait).setup();
		AddCameraWaitActivity wait = waiting.get();
		assertTrue(AppRun.runUntil(() -> dialogWith(R.id.Tv_confirm) != null, 15000));
		assertEquals(wait.getString(R.string.connection_successful),
				((TextView) wait.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Home", cloud.device(uid).ssid);
		Dialog success = ShadowDialog.getLatestDialog();
		dialogWith(R.id.Tv_confirm).findViewById(R.id.Tv_confirm).performClick();

		Intent toName = shadowOf(wait).getNextStartedActivity();
		assertEquals(AddCameraNameActivity.class.getName(), toName.getComponent().getClassName());
		// Back from the naming screen, the wait screen neither claims the camera again nor shows its success again.
		long claims = cloud.received().stream().filter(l -> l.startsWith("POST /v1/app/bind2 ")).count();
		waiting.pause().resume();
		assertFalse("the wait screen claimed again", AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != success
				|| cloud.received().stream().filter(l -> l.startsWith("POST /v1/app/bind2 ")).count() > claims, 4000));
		AddCameraNameActivity name = Robolectric.buildActivity(AddCameraNameActivity.class, toName).setup().get();
		name.findViewById(R.id.But_save).performClick();
		dialogWith(R.id.Rl_layout1).findViewById(R.id.Rl_layout1).performClick();
		Intent back = shadowOf(name).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		MainActivity list = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		ListView cameras = list.findViewById(R.id.listview_Camera);
		String title = "IPCAM-" + uid.substring(uid.length() - 4);
		assertTrue(AppRun.runUntil(() -> shows(cameras, title), 15000));
	}

	@Test
	public void pairingBySoundWaveBindsTheCamera() throws Exception {
		List<byte[]> heard = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> heard.add(pcm));
		CameraSettingsWifiActivity wifiScreen = wifiScreen(AppRun.openMain(AppRun.newAccount(PW), PW), R.id.Tv_sound);
		chooseFrom(wifiScreen).performItemClick(null, 0, 0);
		((EditText) wifiScreen.findViewById(R.id.password_input)).setText("homepass1");
		click(wifiScreen, R.string.next);
		SendSoundActivity sound = Robolectric.buildActivity(SendSoundActivity.class,
				shadowOf(wifiScreen).getNextStartedActivity()).setup().get();

		sound.findViewById(R.id.But_send1).performClick();
		assertNotEquals(sound.getString(R.string.sound_wave_failed), ShadowToast.getTextOfLatestToast());
		// The camera hears the tones and announces itself to the cloud.
		String uid = Pairing.hear(cloud, tones(heard.get(0)));
		assertTrue(AppRun.runUntil(() -> sound.findViewById(R.id.But_next).getVisibility() == View.VISIBLE, 8000));
		sound.findViewById(R.id.But_next).performClick();
		Robolectric.buildActivity(AddCameraWaitActivity.class, shadowOf(sound).getNextStartedActivity()).setup();
		assertTrue(AppRun.runUntil(() -> dialogWith(R.id.Tv_confirm) != null, 15000));
		assertEquals("Home", cloud.device(uid).ssid);
	}

	@Test
	public void waitingWithoutTheCameraRunsOutAndShowsTheFailure() {
		MainActivity main = AppRun.openMain(AppRun.newAccount(PW), PW);
		CameraSettingsWifiActivity wifiScreen = wifiScreen(main, R.id.Tv_Qr_code);
		chooseFrom(wifiScreen).performItemClick(null, 1, 0);
		click(wifiScreen, R.string.next);
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, shadowOf(wifiScreen).getNextStartedActivity())
				.setup().get();
		qr.findViewById(R.id.But_next2).performClick();
		qr.findViewById(R.id.But_next3).performClick();

		// No camera reads the code. The screen waits 120 s (600 steps of 200 ms); the test lets the last second run.
		AddCameraWaitActivity wait = Robolectric.buildActivity(AddCameraWaitActivity.class,
				shadowOf(qr).getNextStartedActivity()).setup().get();
		ReflectionHelpers.setField(wait, "progress", 5);
		assertTrue(AppRun.runUntil(() -> dialogWith(R.id.Tv_hint1) != null, 10000));
		View failure = dialogWith(R.id.Tv_hint1);
		assertEquals(wait.getString(R.string.pairing_failed_help),
				((TextView) failure.findViewById(R.id.Tv_hint1)).getText().toString());
		assertTrue(cloud.received().stream().anyMatch(l -> l.startsWith("POST /v1/app/bind2 ")));

		failure.findViewById(R.id.Rl_layout3).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTooShortPasswordIsRefused() {
		CameraSettingsWifiActivity wifiScreen = wifiScreen(AppRun.openMain(AppRun.newAccount(PW), PW), R.id.Tv_Qr_code);
		chooseFrom(wifiScreen).performItemClick(null, 0, 0);
		long asked = cloud.received().stream().filter(l -> l.startsWith("POST /v1/app/get_bindid ")).count();
		click(wifiScreen, R.string.next);

		assertEquals(wifiScreen.getString(R.string.wifi_password_format_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wifiScreen).getNextStartedActivity());
		assertEquals(asked, cloud.received().stream().filter(l -> l.startsWith("POST /v1/app/get_bindid ")).count());
	}

	// ---- helpers

	/** The camera tab's "+" and its "QR code" or "sound wave" entry, then the two steps before the Wi-Fi screen. */
	private static CameraSettingsWifiActivity wifiScreen(MainActivity main, int entry) {
		main.findViewById(R.id.ImgBut_Add).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		Intent toOne = shadowOf(main).getNextStartedActivity();
		AddOneActivity one = Robolectric.buildActivity(AddOneActivity.class, toOne).setup().get();
		one.findViewById(R.id.But_clues).performClick();
		AddTwoActivity two = Robolectric.buildActivity(AddTwoActivity.class, shadowOf(one).getNextStartedActivity()).setup().get();
		two.findViewById(R.id.But_sound).performClick();
		return Robolectric.buildActivity(CameraSettingsWifiActivity.class, shadowOf(two).getNextStartedActivity()).setup().get();
	}

	/** Taps the network field and waits for the scan to fill the list. */
	private static ListView chooseFrom(CameraSettingsWifiActivity wifiScreen) {
		((View) wifiScreen.findViewById(R.id.tv_wifi_ssid).getParent()).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_list);
		assertTrue(AppRun.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0, 10000));
		return list;
	}

	/** The networks listed, as "SSID signal level (0-3)". */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Wifi w = (Wifi) list.getItemAtPosition(i);
			names.add(w.getSSID() + " " + w.getLevel());
		}
		return names;
	}

	private static ScanResult network(String ssid, String bssid, int level, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.level = level;
		r.capabilities = capabilities;
		return r;
	}

	/** Clicks the view of an activity that shows this text. */
	private static void click(Activity a, int text) {
		View v = find(a.getWindow().getDecorView(), a.getString(text));
		assertNotNull(v);
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The content of the showing dialog that has this view, or null. */
	private static View dialogWith(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(id) != null ? d.getWindow().getDecorView() : null;
	}

	/**
	 * What a camera hears in a sound wave (16-bit PCM at 44.1 kHz): after a 200 ms mark, a tone of 60 ms a
	 * hex digit at 1200 + 150 * digit Hz, told from its zero crossings.
	 */
	private static String tones(byte[] pcm) {
		int mark = 8820, digit = 2646;
		byte[] text = new byte[(pcm.length / 2 - 2 * mark) / digit / 2];
		for (int d = 0; d < 2 * text.length; d++) {
			int crossings = 0;
			for (int n = mark + d * digit + 1; n < mark + (d + 1) * digit; n++)
				if ((pcm[2 * n + 1] < 0) != (pcm[2 * n - 1] < 0))
					crossings++;
			int value = Math.round((crossings / 0.12f - 1200) / 150);
			text[d / 2] |= d % 2 == 0 ? value << 4 : value;
		}
		return new String(text);
	}

	/** The text of the QR code an ImageView shows. */
	private static String read(ImageView view) throws Exception {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
				java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	private static boolean shows(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View place = list.getChildAt(i).findViewById(R.id.TV_Camera_Place);
			if (place != null && title.equals(((TextView) place).getText().toString()))
				return true;
		}
		return false;
	}
}
