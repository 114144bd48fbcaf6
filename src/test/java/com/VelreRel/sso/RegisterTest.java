package com.VelreRel.sso;

import static com.VelreRel.sso.SignIn.click;
import static com.VelreRel.sso.SignIn.expectToast;
import static com.VelreRel.sso.SignIn.next;
import static com.VelreRel.sso.SignIn.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.VelreRel.AgreementActivity;
import com.VelreRel.MainActivity;
import com.renvidex.AppRun;
import com.renvidex.R;

import cloudstub.Account;

/** Registering a phone number with an SMS code, then logging in, and registering an e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** The login screen's register button opens the phone registration; it asks the cloud for a code. */
	private static SSOSmsPhoneActivity askCode(String phone) {
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, SignIn.start()).setup().get();
		click(login, R.id.goto_regist_img);
		SSOSmsPhoneActivity reg = Robolectric
				.buildActivity(SSOSmsPhoneActivity.class, AppRun.nextStarted(login, 1000)).setup().get();
		type(reg, R.id.phonenum_input, phone);
		click(reg, R.id.verify_btn);
		assertTrue("no code sent", AppRun.runUntil(() -> AppRun.cloud().lastCode(phone) != null, 15000));
		return reg;
	}

	private static void fillIn(SSOSmsPhoneActivity reg, String code, String password) {
		type(reg, R.id.verify_text, code);
		type(reg, R.id.password_input, password);
		type(reg, R.id.Et_again_input_pwd, password);
		click(reg, R.id.But_registration_confirmation);
	}

	@Test
	public void phoneCodeRegistersAndLogsIn() {
		SSOSmsPhoneActivity reg = askCode("13900000001");
		click(reg, R.id.Tv_registered_agreement);
		assertEquals(AgreementActivity.class.getName(), next(reg));

		fillIn(reg, AppRun.cloud().lastCode("13900000001"), "phone1");
		SignIn.confirmDialog("你已注册成功，点击直接登录");
		assertEquals(MainActivity.class.getName(), next(reg));
		assertNotNull(AppRun.cloud().account("13900000001"));
	}

	@Test
	public void wrongCodeRegistersNothing() {
		SSOSmsPhoneActivity reg = askCode("13900000002");
		String code = AppRun.cloud().lastCode("13900000002");
		String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
		fillIn(reg, wrong, "phone2");
		expectToast(reg, R.string.verify_code_not_matched);
		assertNull(AppRun.cloud().account("13900000002"));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void emailRegistersAnAccountToActivate() {
		SignIn.start();
		SSOSmsRegActivity reg = Robolectric.buildActivity(SSOSmsRegActivity.class).setup().get();
		type(reg, R.id.phonenum_input, "new@example.com");
		type(reg, R.id.password_input, "mail1");
		click(reg, R.id.register_btn1);
		expectToast(reg, R.string.please_input_at_least_6_character);

		type(reg, R.id.password_input, "mail12");
		click(reg, R.id.register_btn1);
		expectToast(reg, R.string.register_success_please_actvivate);
		assertTrue(reg.isFinishing());
		Account a = AppRun.cloud().account("new@example.com");
		assertEquals("mail12", a.password);
		assertFalse(a.active);
	}
}
