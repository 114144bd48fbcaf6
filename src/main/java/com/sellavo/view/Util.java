package com.sellavo.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers for the video view.
 */
public class Util {

	/** "&lt;package&gt;/&lt;versionName&gt; (Linux;Android &lt;release&gt;)", the User-Agent of the player's requests. */
	public static String getUserAgent(Context context) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		}
		return context.getPackageName() + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}

}
