package com.VelreRel.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast with a text.
 */
public class ShowToastUtil {

	/**
	 * A short toast.
	 */
	public static void showToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
