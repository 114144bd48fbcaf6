package com.VelreRel.sso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.VelreRel.BaseActivity;
import com.VelreRel.MainActivity;

/**
 * The base of the sign-in screens: once a login has gone through, it opens the main screen and
 * tells the splash that the login is done.
 */
public class AddAccountsActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;

	public void startMainActivity(String type) {
		startMainActivity(null, type);
	}

	public void startMainActivity(String shareID, String type) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent i = new Intent(this, MainActivity.class);
		if (!(shareID == null || shareID.equals(""))) {
			i.putExtra("ShareID", shareID);
		}
		i.putExtra("LoginAccount", prefs.getString("pref_app_account", ""));
		startActivity(i);
		sendBroadcast(new Intent("com.kindroid.sso.ACTION_LOGIN_DONE"));
		finish();
	}

	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
