package com.me.renvidex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar whose touches can be switched off: the player turns them off while it seeks or after
 * the video ended, so the user cannot drag the bar meanwhile.
 */
public class MySeekBar extends SeekBar {
	private boolean touchStatus = true;

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** true lets the user drag the bar; false ignores touches. */
	public void setTouchStatus(boolean touchStatus) {
		this.touchStatus = touchStatus;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchStatus) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
