package com.renvidex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStub;

/**
 * Runs the app as Android would under Robolectric, against the cloud stand-in of stubs/cloud on
 * loopback: one stand-in for the whole test run, whose address reaches the app through the
 * renvidex.server property that Const reads.
 */
public final class AppRun {

	private static CloudStub cloud;

	private AppRun() {
	}

	public static synchronized CloudStub cloud() {
		if (cloud == null) {
			try {
				cloud = CloudStub.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("renvidex.server", cloud.url());
			System.setProperty("renvidex.analytics", cloud.analytics().url());
		}
		return cloud;
	}

	/** Starts the stand-in again on the address the app already knows, after a test stopped it. */
	public static synchronized void restartCloud() {
		try {
			cloud = CloudStub.start(cloud.port());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs in as the app does on a start with an account stored by an earlier login to this cloud: the
	 * splash authenticates and logs in with it by itself. Returns the intent it opens MainActivity with (null if it opened none).
	 */
	public static Intent signIn(String account, String password) {
		cloud();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_server_urls", cloud.url()).putString("pref_app_account", account)
				.putString("pref_app_password", password).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return nextStarted(splash, 15000);
	}

	/** Lets the main looper and the app's own threads run until the condition holds. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The next activity the given one starts, waiting for it. */
	public static Intent nextStarted(Activity activity, long timeoutMs) {
		Intent[] next = new Intent[1];
		runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}
}
