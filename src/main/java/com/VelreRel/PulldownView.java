/*
 * A LinearLayout that puts a full-width blank view as its first child and stretches that view's
 * height while a finger drags downward. It watches touches in dispatchTouchEvent and always passes
 * them on to normal dispatch, so children still receive them. The blank view resets to zero height
 * on touch down and on release.
 */
package com.VelreRel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class PulldownView extends LinearLayout {
	View whiteSpaceView;
	private Context context;
	int downY;
	int metricsX;
	int metricsY;

	public PulldownView(Context context) {
		super(context);
		this.context = context;
		init();

	}

	public PulldownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		metricsY = displayMetrics.heightPixels;
		metricsX = displayMetrics.widthPixels;
		whiteSpaceView = new View(context);
		changeViewSize(0);

		addView(whiteSpaceView);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) event.getY();
			changeViewSize(0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Negative means the finger moved down. For example, down at 300 and now at 420 gives
			// -120, so the height becomes 120. At 600 the value is clamped to 200.
			int pulldownY = downY - (int) event.getY();
			// only react when the finger moved downwards
			if (pulldownY < 0) {
				pulldownY = Math.abs(pulldownY);
				if (pulldownY > 200) {
					pulldownY = 200;
				}
				if (pulldownY < 10) {
					changeViewSize(0);
				}

				changeViewSize(pulldownY);

			}

			break;

		case MotionEvent.ACTION_UP:
			changeViewSize(0);
	
			break;

		}
		return super.dispatchTouchEvent(event);

	}

	private void changeViewSize(int Y) {
		// LinearLayout.LayoutParams with the full screen width in pixels and Y pixels of height.
		LayoutParams layoutParams = new LayoutParams(metricsX, Y);
		whiteSpaceView.setLayoutParams(layoutParams);
	}

}
