package com.me.renvidex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal wheel that WheelTextAdapter fills with text cells: the platform Gallery, which
 * centres the picked cell and scrolls with a fling.
 */
@SuppressWarnings("deprecation")
public class TosGallery extends Gallery {

	public TosGallery(Context context) {
		super(context);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TosGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Size of one cell in the wheel. */
	public static class LayoutParams extends Gallery.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
