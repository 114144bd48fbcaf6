package com.VelreRel.sso;

import static com.VelreRel.sso.SignIn.click;
import static com.VelreRel.sso.SignIn.expectToast;
import static com.VelreRel.sso.SignIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.VelreRel.MainActivity;
import com.renvidex.AppRun;
import com.renvidex.R;
import com.renvidex.wxapi.WXEntryActivity;

/**
 * Choosing a login method (WeChat through the SDK stand-in) and confirming the stored account.
 * Nothing in the app's navigation opens these screens today, so they are started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSelectTest {

	@Test
	public void emailAndPhoneOpenTheLoginScreen() {
		SignIn.start();
		SSOLoginSelect select = Robolectric.buildActivity(SSOLoginSelect.class).setup().get();
		click(select, R.id.login_email_btn);
		assertEquals(SSOLoginActivity.class.getName(), next(select));
		select = Robolectric.buildActivity(SSOLoginSelect.class).setup().get();
		click(select, R.id.login_phone_btn);
		assertEquals(SSOLoginActivity.class.getName(), next(select));
	}

	@Test
	public void weChatCodeLogsIn() {
		SignIn.start();
		ActivityController<SSOLoginSelect> controller = Robolectric.buildActivity(SSOLoginSelect.class).setup();
		SSOLoginSelect select = controller.get();
		click(select, R.id.login_wechat_btn);
		expectToast(select, R.string.wechat_setup);

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(select.getPackageManager()).installPackage(weChat);
		click(select, R.id.login_wechat_btn);
		// WeChat answers the app's WXEntryActivity, then the app comes back to the front.
		Intent answer = AppRun.nextStarted(select, 5000);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		String code = PreferenceManager.getDefaultSharedPreferences(select).getString("pref_wechat_code", "");
		assertEquals(32, code.length());
		controller.pause().resume();

		assertEquals(MainActivity.class.getName(), next(select));
		assertTrue("the progress dialog stays", AppRun.runUntil(() -> !select.dialog.isShowing(), 5000));
		assertTrue(AppRun.cloud().received().stream()
				.anyMatch(r -> r.startsWith("POST /v1/login2 ") && r.contains("\"oauth\":\"WeChat\"") && r.contains(code)));
	}

	@Test
	public void confirmLogsInWithTheStoredAccount() {
		AppRun.cloud().addAccount("13600000001", "conf11");
		SignIn.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("pref_app_account", "13600000001").putString("pref_app_password", "conf11").commit();
		SSOLoginConfirm confirm = Robolectric.buildActivity(SSOLoginConfirm.class).setup().get();
		click(confirm, R.id.confirm);
		assertEquals(MainActivity.class.getName(), next(confirm));
	}

	@Test
	public void confirmWithAWrongStoredPasswordSaysSo() {
		AppRun.cloud().addAccount("13600000002", "conf22");
		SignIn.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("pref_app_account", "13600000002").putString("pref_app_password", "changed").commit();
		SSOLoginConfirm confirm = Robolectric.buildActivity(SSOLoginConfirm.class).setup().get();
		click(confirm, R.id.confirm);
		expectToast(confirm, R.string.invalid_password);
	}

	@Test
	public void otherAccountClearsTheSessionAndOpensTheChoice() {
		SignIn.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("pref_app_sid", "s1").putString("pref_app_oauth", "WeChat")
				.putString("pref_wechat_code", "c1").commit();
		SSOLoginConfirm confirm = Robolectric.buildActivity(SSOLoginConfirm.class).setup().get();
		click(confirm, R.id.login_by_else);
		assertEquals(SSOLoginSelect.class.getName(), next(confirm));
		assertEquals("", prefs.getString("pref_app_sid", "x") + prefs.getString("pref_app_oauth", "x")
				+ prefs.getString("pref_wechat_code", "x"));
	}
}
