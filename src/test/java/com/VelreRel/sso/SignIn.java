package com.VelreRel.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.renvidex.AppRun;
import com.renvidex.SplashActivity;

/** Steps the sign-in tests share: the app's start, typing, and what the screen shows. */
final class SignIn {

	private SignIn() {
	}

	/**
	 * Starts the app with no account stored: the splash authenticates it to the cloud stand-in and
	 * opens the login screen, whose intent this returns.
	 */
	static Intent start() {
		AppRun.cloud();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = AppRun.nextStarted(splash, 15000);
		assertNotNull("the splash opened nothing", next);
		assertEquals(SSOLoginActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("view " + a.getResources().getResourceEntryName(id) + " is not enabled", v.isEnabled());
		v.performClick();
	}

	/** Waits for a toast with this text. */
	static void expectToast(Activity a, int stringId) {
		String text = a.getString(stringId);
		assertTrue("no toast \"" + text + "\" (latest: " + ShadowToast.getTextOfLatestToast() + ")",
				AppRun.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	/** Waits for the one-button dialog the sign-in screens show on success, and presses its button. */
	static void confirmDialog(String hint) {
		assertTrue("no dialog", AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(com.renvidex.R.id.Rl_layout3) != null, 15000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(hint, ((TextView) d.findViewById(com.renvidex.R.id.Tv_hint1)).getText().toString());
		d.findViewById(com.renvidex.R.id.Rl_layout3).performClick();
	}

	/** The class name of the next activity a starts, waiting for it. */
	static String next(Activity a) {
		Intent i = AppRun.nextStarted(a, 15000);
		assertNotNull(a.getClass().getSimpleName() + " opened nothing", i);
		return i.getComponent().getClassName();
	}
}
