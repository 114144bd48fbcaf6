// Stands in for: the player library com.sellavo (no registry serves it), util.StringUtils.
// Written from its callers in com.sellavo.view (MiGuVideoView's time labels).
package com.sellavo.util;

import java.util.Locale;

public final class StringUtils {

	private StringUtils() {
	}

	/** A time in ms as "mm:ss", or "hh:mm:ss" from one hour on. */
	public static String msToString(int ms) {
		int seconds = ms / 1000;
		int h = seconds / 3600;
		int m = (seconds / 60) % 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

}
