package com.me.renvidex.utility;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Pictures as text for the app API: JPEG bytes in Base64 (standard alphabet, no line breaks).
 */
public class Bitmap2ByteArray {

	/**
	 * The bitmap compressed to JPEG (quality 100) and Base64-encoded; the bytes are ASCII, so
	 * callers may send them as new String(bytes).
	 */
	public static byte[] Bitmap2Byte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encode(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The picture bytes of a Base64 text (the reverse of Bitmap2Byte); line breaks are ignored.
	 */
	public static byte[] decode(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}
}
