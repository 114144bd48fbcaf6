package com.me.renvidex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class Thumbnail {

	/**
	 * A frame of the video at path (kind is MediaStore.Video.Thumbnails.MINI_KIND or MICRO_KIND),
	 * scaled to width x height; null if the video cannot be read.
	 */
	public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The picture at path, decoded subsampled and cropped to width x height; null if it cannot be
	 * decoded.
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int beWidth = options.outWidth / width;
		int beHeight = options.outHeight / height;
		int be = Math.min(beWidth, beHeight);
		options.inSampleSize = be < 1 ? 1 : be;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
