/*
 * Adapts a MiGuPlayer to Android's MediaPlayerControl: start and pause only toggle the player's
 * play-when-ready flag, and a duration of -1 counts as unknown, so position and duration read as 0
 * and every seek goes to 0.
 */
package com.sellavo.view;

import android.widget.MediaController;

import com.sellavo.MiGuPlayer;

/**
 * A implementation of {@link MediaController.MediaPlayerControl}
 * wrapper around a {@link MiGuPlayer}.
 */
public class MiGuPlayerController implements MediaController.MediaPlayerControl {

	private final MiGuPlayer miGuPlayer;

	public MiGuPlayerController(MiGuPlayer miGuPlayer) {
		this.miGuPlayer = miGuPlayer;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		// Callers of this control must not ask for an audio session id; it always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getBufferPercentage() {
		return miGuPlayer.getBufferedPercentage();
	}

	@Override
	public int getCurrentPosition() {
		return miGuPlayer.getDuration() == -1L ? 0 : 
			(int) miGuPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return miGuPlayer.getDuration() == -1L ? 0 : 
			(int) miGuPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// Returns the play-when-ready flag, so it reflects the requested state.
		return miGuPlayer.getPlayWhenReady();
	}

	@Override
	public void start() {
		miGuPlayer.setPlayWhenReady(true);
	}

	@Override
	public void pause() {
		miGuPlayer.setPlayWhenReady(false);
	}

	@Override
	public void seekTo(int timeMillis) {
		// The target is clamped to 0..duration: with a 60000 ms duration, seekTo(75000) goes to
		// 60000 and seekTo(-200) to 0.
		long seekPosition = miGuPlayer.getDuration() == -1L
				? 0
				: Math.min(Math.max(0, timeMillis), getDuration());
		miGuPlayer.seekTo(seekPosition);
	}

}
