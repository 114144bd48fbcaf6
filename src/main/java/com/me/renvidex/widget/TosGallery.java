package com.me.renvidex.widget;

import android.widget.Gallery;

/**
 * The horizontal wheel that WheelTextAdapter fills with text cells; the adapter only needs the
 * size of one cell in it.
 */
public class TosGallery {

	/** Size of one cell in the wheel. */
	@SuppressWarnings("deprecation")
	public static class LayoutParams extends Gallery.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
