package com.ixnodor.agent.app.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a screenshot into text for the recording socket.
 */
public class BitmapUtil {

	/**
	 * The bitmap as a JPEG (quality 60), Base64 without line breaks.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}
}
