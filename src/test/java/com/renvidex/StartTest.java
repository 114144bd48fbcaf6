package com.renvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.VelreRel.sso.SSOLoginActivity;

import cloudstub.CloudStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashAuthenticatesAndOpensLoginScreen() {
		AppRun.cloud();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = AppRun.nextStarted(splash, 15000);
		assertNotNull("the splash opened nothing", next);
		assertEquals(SSOLoginActivity.class.getName(), next.getComponent().getClassName());
		SSOLoginActivity login = Robolectric.buildActivity(SSOLoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.login_btn));
	}

	@Test
	public void unreachableCloudShowsDialogWhoseButtonClosesTheApp() {
		CloudStub cloud = AppRun.cloud();
		cloud.stop();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null, 15000));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			TextView confirm = dialog.findViewById(R.id.Tv_confirm);
			assertEquals("我知道了", confirm.getText().toString());
			dialog.findViewById(R.id.Rl_layout3).performClick();
			assertTrue(splash.isFinishing());
		} finally {
			AppRun.restartCloud();
		}
	}
}
