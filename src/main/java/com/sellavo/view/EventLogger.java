package com.sellavo.view;

import android.os.SystemClock;
import android.util.Log;

import com.sellavo.MiGuPlayer;

import java.util.Locale;

/**
 * Logs the player's events, each with the seconds since startSession().
 */
public class EventLogger implements MiGuPlayerDemo.Listener, MiGuPlayerDemo.InfoListener,
		MiGuPlayerDemo.InternalErrorListener {

	private static final String TAG = "EventLogger";

	private long sessionStartTimeMs;

	public void startSession() {
		sessionStartTimeMs = SystemClock.elapsedRealtime();
		Log.d(TAG, "start [0]");
	}

	public void endSession() {
		Log.d(TAG, "end [" + getSessionTimeString() + "]");
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", "
				+ getStateString(playbackState) + "]");
	}

	@Override
	public void onError(Exception e) {
		Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
	}

	@Override
	public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
		Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
	}

	private String getStateString(int state) {
		switch (state) {
		case MiGuPlayer.STATE_IDLE:
			return "I";
		case MiGuPlayer.STATE_PREPARING:
			return "P";
		case MiGuPlayer.STATE_READY:
			return "R";
		case MiGuPlayer.STATE_ENDED:
			return "E";
		default:
			return "?";
		}
	}

	private String getSessionTimeString() {
		return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
	}

}
