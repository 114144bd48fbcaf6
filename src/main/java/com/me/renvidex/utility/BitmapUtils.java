package com.me.renvidex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	/**
	 * Decodes a drawable resource, subsampled by the largest power of two that keeps it at least
	 * reqWidth x reqHeight, to save memory on large background pictures. A 1280 x 720 picture
	 * asked for at 20 x 20 is decoded at 1/32 (40 x 22). Returns null if the resource is not a
	 * bitmap.
	 */
	public static Bitmap loadBitmap(Context context, int reqWidth, int reqHeight, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);

		int inSampleSize = 1;
		int width = options.outWidth;
		int height = options.outHeight;
		if (reqWidth > 0 && reqHeight > 0) {
			while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
}
