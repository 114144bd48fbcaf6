package com.VelreRel.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.VelreRel.MainActivity;
import com.VelreRel.PasswordActivity;
import com.VelreRel.UserNameActivity;
import com.VelreRel.sso.SSOLoginActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.Account;

/** The personal center tab of MainActivity and the screens it opens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {

	static final String PW = "abc123";

	/** An account signed in by the splash, MainActivity started and switched to the tab as the tab bar does. */
	static MainActivity openTab(String account) {
		MainActivity activity = AppRun.openMain(account, PW);
		activity.findViewById(R.id.Tab_Personal_Center).performClick();
		AppRun.runUntil(() -> AppRun.cloud().received().stream().anyMatch(r -> r.startsWith("POST /v1/app/GetUserInfo")), 5000);
		return activity;
	}

	private static String name(Activity a) {
		return ((TextView) a.findViewById(R.id.Et_name)).getText().toString();
	}

	@Test
	public void nicknameIsSavedSentAndShownOnTheTab() {
		String account = AppRun.newAccount(PW);
		MainActivity main = openTab(account);
		assertTrue(AppRun.runUntil(() -> name(main).equals(account), 5000));

		main.findViewById(R.id.Et_name).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(UserNameActivity.class.getName(), edit.getComponent().getClassName());
		UserNameActivity screen = Robolectric.buildActivity(UserNameActivity.class, edit).setup().get();
		((EditText) screen.findViewById(R.id.Et_name)).setText("Grandpa");
		screen.findViewById(R.id.Tv_save).performClick();

		Account a = AppRun.cloud().account(account);
		assertTrue(AppRun.runUntil(() -> "Grandpa".equals(nickname(a)) && screen.isFinishing(), 5000));
		assertEquals("Grandpa", name(main));
	}

	private static String nickname(Account a) {
		synchronized (a) {
			return a.nickname;
		}
	}

	@Test
	public void avatarFromTheGalleryIsCroppedShownUploadedAndShownAgainAfterARestart() throws Exception {
		String account = AppRun.newAccount(PW);
		MainActivity main = openTab(account);
		ShadowActivity shadow = shadowOf(main);

		main.findViewById(R.id.ImgBut_head).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();

		// The gallery: the user picks a photo, which it returns as a file Uri.
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/beach.jpg");
		writeJpeg(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), Color.RED, photo.getPath());
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The crop app: a square of the photo scaled to outputX x outputY, written to EXTRA_OUTPUT.
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap in = BitmapFactory.decodeFile(crop.getData().getPath());
		int side = Math.min(in.getWidth(), in.getHeight());
		Bitmap square = Bitmap.createScaledBitmap(Bitmap.createBitmap(in, 0, 0, side, side),
				crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(square, Color.RED, out.getPath());
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(out));

		assertEquals(100, shownAvatar(main).getWidth());
		Account a = AppRun.cloud().account(account);
		assertTrue(AppRun.runUntil(() -> avatar(a).length() > 0, 5000));
		Bitmap uploaded = BitmapFactory.decodeByteArray(Base64.getDecoder().decode(avatar(a)), 0,
				Base64.getDecoder().decode(avatar(a)).length);
		assertEquals(100, uploaded.getWidth());

		// A restart with the picture gone from the phone: the tab shows the copy the cloud keeps and stores it again.
		main.finish();
		new File(out.getPath()).delete();
		MainActivity again = AppRun.openMain(account, PW);
		again.findViewById(R.id.Tab_Personal_Center).performClick();
		assertTrue(AppRun.runUntil(() -> new File(out.getPath()).exists(), 5000));
		assertEquals(100, BitmapFactory.decodeFile(out.getPath()).getWidth());
		assertEquals(100, shownAvatar(again).getWidth());
	}

	private static String avatar(Account a) {
		synchronized (a) {
			return a.avatar;
		}
	}

	private static Bitmap shownAvatar(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ImgBut_head)).getDrawable()).getBitmap();
	}

	private static void writeJpeg(Bitmap b, int color, String path) throws Exception {
		b = b.copy(Bitmap.Config.ARGB_8888, true);
		b.eraseColor(color);
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
	}

	@Test
	public void changedPasswordSignsOutToTheLoginScreen() {
		String account = AppRun.newAccount(PW);
		MainActivity main = openTab(account);
		main.findViewById(R.id.Rl_password).performClick();
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		type(screen, "abc123", "newpw456", "newpw456");
		screen.findViewById(R.id.But_confirm_clickable).performClick();

		assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("您已修改密码，请重新登录", ((TextView) done.findViewById(R.id.Tv_hint1)).getText().toString());
		synchronized (AppRun.cloud().account(account)) {
			assertEquals("newpw456", AppRun.cloud().account(account).password);
		}
		done.findViewById(R.id.Rl_layout3).performClick();
		assertEquals(SSOLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(screen).getString("pref_app_account", "?"));
	}

	@Test
	public void wrongOldPasswordAndMismatchedNewOnesShowTheirMessages() {
		String account = AppRun.newAccount(PW);
		MainActivity main = openTab(account);
		main.findViewById(R.id.Rl_password).performClick();
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();

		type(screen, "wrong1", "newpw456", "newpw456");
		screen.findViewById(R.id.But_confirm_clickable).performClick();
		assertEquals(" 原始密码不正确", latestToast());

		type(screen, "abc123", "newpw456", "newpw789");
		screen.findViewById(R.id.But_confirm_clickable).performClick();
		assertEquals("输入的密码不一致", latestToast());
		synchronized (AppRun.cloud().account(account)) {
			assertEquals("abc123", AppRun.cloud().account(account).password);
		}
	}

	private static void type(Activity screen, String old, String nw, String again) {
		((EditText) screen.findViewById(R.id.Et_input_old_password)).setText(old);
		((EditText) screen.findViewById(R.id.Et_input_new_pwd)).setText(nw);
		((EditText) screen.findViewById(R.id.Et_again_input_enw_pwd)).setText(again);
	}

	private static String latestToast() {
		AppRun.runUntil(() -> false, 200);
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Tv_toastString)).getText().toString();
	}

	@Test
	public void logOutAsksClearsTheAccountAndShowsTheLoginScreen() {
		MainActivity main = openTab(AppRun.newAccount(PW));
		main.findViewById(R.id.But_log_out).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定退出?", ((TextView) ask.findViewById(R.id.Tv_hint2)).getText().toString());
		ask.findViewById(R.id.rl_layout2).performClick();

		assertFalse(ask.isShowing());
		assertEquals(SSOLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_app_account", "?"));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_app_sid", "?"));
	}
}
