package com.me.renvidex.utility;

import android.content.Context;
import android.util.DisplayMetrics;

import com.VelreRel.utils.Utils;

/**
 * Scales sizes given in design pixels to this screen. The screens were laid out for a 720 x 1280
 * portrait display: the "Adapt2" methods scale against that portrait basis, the "Full" methods
 * against the same display turned to landscape (1280 x 720), as used by full-screen views. The
 * short and long sides of the display are used, so the result does not depend on the current
 * orientation. For example, on a 1080 x 1920 display getHeightAfterAdapt2(900) gives 1350.
 */
public class ScreenAdapterUtility {
	private static final int DESIGN_SHORT_SIDE = 720;
	private static final int DESIGN_LONG_SIDE = 1280;

	private Context context;
	private int shortSide;
	private int longSide;

	public ScreenAdapterUtility(Context context) {
		this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		longSide = Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Density-independent pixels to pixels, as utils.Utils.convertDpToPixel does.
	 */
	public int dip2px(float dp) {
		return Utils.convertDpToPixel(context, dp);
	}

	/** A width on the portrait design, scaled to the screen's short side. */
	public int getWidthAfterAdapt2(int width) {
		return width * shortSide / DESIGN_SHORT_SIDE;
	}

	/** A height on the portrait design, scaled to the screen's long side. */
	public int getHeightAfterAdapt2(int height) {
		return height * longSide / DESIGN_LONG_SIDE;
	}

	/** A width on the landscape (full-screen) design, scaled to the screen's long side. */
	public int getFullWidthAfterAdapt2(int width) {
		return width * longSide / DESIGN_LONG_SIDE;
	}

	/** A height on the landscape (full-screen) design, scaled to the screen's short side. */
	public int getFullHeightAfterAdapt2(int height) {
		return height * shortSide / DESIGN_SHORT_SIDE;
	}
}
