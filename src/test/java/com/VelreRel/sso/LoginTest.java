package com.VelreRel.sso;

import static com.VelreRel.sso.SignIn.click;
import static com.VelreRel.sso.SignIn.expectToast;
import static com.VelreRel.sso.SignIn.next;
import static com.VelreRel.sso.SignIn.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.VelreRel.MainActivity;
import com.renvidex.AppRun;
import com.renvidex.Const;
import com.renvidex.R;

import cloudstub.CloudStub;

/** Auto-login at start, and logging in with account and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void accountAndPasswordLogInAndStoreTheServers() {
		CloudStub cloud = AppRun.cloud();
		cloud.addAccount("13800000001", "secret1");
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, SignIn.start()).setup().get();
		type(login, R.id.username_input, "13800000001");
		type(login, R.id.password_input, "secret1");
		click(login, R.id.login_btn);
		assertEquals(MainActivity.class.getName(), next(login));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals("13800000001", prefs.getString("pref_app_account", ""));
		assertEquals("127.0.0.1", Const.DATA_SERVER_DOMAIN);
		assertEquals(cloud.pushPort(), Const.DATA_SERVER_PORT);
		assertEquals("127.0.0.1", prefs.getString("pref_p2p_server_url", ""));
		assertEquals(cloud.p2pPort(), prefs.getInt("pref_p2p_server_url_port", 0));
		assertEquals(cloud.url(), prefs.getString("pref_app_messaging_url", ""));
		assertEquals("msg-1", prefs.getString("pref_app_messaging_server", ""));
	}

	@Test
	public void wrongPasswordAndUnknownAccountShowTheirMessages() {
		AppRun.cloud().addAccount("13800000002", "secret2");
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, SignIn.start()).setup().get();
		type(login, R.id.username_input, "13800000002");
		type(login, R.id.password_input, "wrong22");
		click(login, R.id.login_btn);
		expectToast(login, R.string.invalid_password);
		type(login, R.id.username_input, "13800000009");
		type(login, R.id.password_input, "secret2");
		click(login, R.id.login_btn);
		expectToast(login, R.string.user_not_found);
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgotPasswordAndRegisterButtonsOpenTheirScreens() {
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, SignIn.start()).setup().get();
		click(login, R.id.forgot_password);
		assertEquals(SSOSmsForgotPassword.class.getName(), next(login));
		click(login, R.id.goto_regist_img);
		assertEquals(SSOSmsPhoneActivity.class.getName(), next(login));
	}

	@Test
	public void splashLogsInWithTheStoredAccount() {
		AppRun.cloud().addAccount("13800000003", "secret3");
		Intent main = AppRun.signIn("13800000003", "secret3");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13800000003", main.getStringExtra("LoginAccount"));
	}
}
