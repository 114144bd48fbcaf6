package com.VelreRel.sso;

import static com.VelreRel.sso.SignIn.click;
import static com.VelreRel.sso.SignIn.expectToast;
import static com.VelreRel.sso.SignIn.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.VelreRel.MainActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

/** Reset a forgotten password by SMS code or e-mail code; then only the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	/** The login screen's forgot-password button opens the reset screen. */
	private static SSOSmsForgotPassword resetScreen() {
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, SignIn.start()).setup().get();
		click(login, R.id.forgot_password);
		return Robolectric.buildActivity(SSOSmsForgotPassword.class, AppRun.nextStarted(login, 1000)).setup().get();
	}

	private static void submit(SSOSmsForgotPassword reset, String code, String password) {
		type(reset, R.id.verify_text, code);
		type(reset, R.id.password_input, password);
		type(reset, R.id.Et_again_input_pwd, password);
		click(reset, R.id.But_confirm);
	}

	private static void onlyNewPasswordLogsIn(String account, String oldPassword, String newPassword) {
		assertEquals(SSOLoginActivity.class.getName(),
				AppRun.signIn(account, oldPassword).getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), AppRun.signIn(account, newPassword).getComponent().getClassName());
	}

	@Test
	public void smsCodeResetsThePassword() {
		AppRun.cloud().addAccount("13700000001", "old111");
		SSOSmsForgotPassword reset = resetScreen();
		type(reset, R.id.phonenum_input, "13700000001");
		click(reset, R.id.verify_btn);
		expectToast(reset, R.string.check_phone_code);
		submit(reset, AppRun.cloud().lastCode("13700000001"), "new111");
		SignIn.confirmDialog("你已成功重置密码，请重新登录");
		assertTrue(reset.isFinishing());
		onlyNewPasswordLogsIn("13700000001", "old111", "new111");
	}

	@Test
	public void mailCodeResetsThePassword() throws Exception {
		AppRun.cloud().addAccount("reset@example.com", "old222");
		SSOSmsForgotPassword reset = resetScreen();
		// This screen asks for e-mail codes only in the isChina layout; the code goes out through its own call.
		reset.emailResetPwdSendCode("reset@example.com",
				PreferenceManager.getDefaultSharedPreferences(reset).getString("pref_app_device_uid", ""));
		type(reset, R.id.phonenum_input, "reset@example.com");
		submit(reset, AppRun.cloud().lastCode("reset@example.com"), "new222");
		SignIn.confirmDialog("你已成功重置密码，请重新登录");
		onlyNewPasswordLogsIn("reset@example.com", "old222", "new222");
	}

	@Test
	public void wrongCodeKeepsTheOldPassword() {
		AppRun.cloud().addAccount("13700000003", "old333");
		SSOSmsForgotPassword reset = resetScreen();
		type(reset, R.id.phonenum_input, "13700000003");
		click(reset, R.id.verify_btn);
		expectToast(reset, R.string.check_phone_code);
		String code = AppRun.cloud().lastCode("13700000003");
		submit(reset, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1), "new333");
		expectToast(reset, R.string.verify_code_not_matched);
		assertEquals("old333", AppRun.cloud().account("13700000003").password);
	}
}
