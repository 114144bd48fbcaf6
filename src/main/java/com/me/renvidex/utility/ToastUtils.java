package com.me.renvidex.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvidex.R;

/**
 * Toasts of the password and account screens. Callers run these on the UI thread.
 */
public class ToastUtils {
	private Toast toast;

	public static ToastUtils createToastConfig() {
		return new ToastUtils();
	}

	/**
	 * Shows msg in the app's toast layout (R.layout.toast_layout), inflated against root. A toast
	 * still showing from this instance is replaced.
	 */
	public void ToastShow(Context context, ViewGroup root, String msg) {
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, root, false);
		TextView text = (TextView) layout.findViewById(R.id.Tv_toastString);
		text.setText(msg);
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows msg for duration milliseconds, then cancels the toast.
	 */
	public static void showToast(Context context, String msg, long duration) {
		showToast(context, msg, duration, null);
	}

	/**
	 * As showToast(Context, String, long), placed just above the view v (the control the user
	 * touched) when v is given.
	 */
	public static void showToast(Context context, String msg, long duration, View v) {
		final Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		if (v != null) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.max(0, location[1] - v.getHeight()));
		}
		t.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				t.cancel();
			}
		}, duration);
	}
}
