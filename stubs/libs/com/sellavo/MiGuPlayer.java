// Stands in for: the player library com.sellavo (no registry serves it), its player, MiGuPlayer.
// Written from its callers in com.sellavo.view: getBufferedPercentage(), getDuration(), getCurrentPosition(),
// getPlayWhenReady(), setPlayWhenReady(boolean), seekTo(long) (MiGuPlayerController), and the prepare with
// renderers, listener and release that MiGuPlayerDemo needs.
package com.sellavo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a set of {@link TrackRenderer}s. The stand-in renders nothing: preparing prepares the renderers on a
 * loading thread and loads the first media; the playback position is a clock (SystemClock.elapsedRealtime)
 * that runs while play-when-ready is set and the player is ready, stops at the duration, and moves on a
 * seek; the loading thread keeps the renderers' media loaded ahead of that position. Listeners are called
 * on the looper of the thread that made the player.
 */
public class MiGuPlayer {

	public interface Listener {

		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayerError(Exception e);

	}

	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_ENDED = 4;

	/** How often the loading thread looks at the position, in ms. */
	private static final int LOAD_INTERVAL_MS = 10;

	private final Handler eventHandler;
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	private TrackRenderer[] renderers;
	private Thread loader;
	private boolean released;
	private int state = STATE_IDLE;
	private boolean playWhenReady;
	/** -1 while unknown. */
	private long durationMs = -1;
	/** The position when the clock last started or stopped, and when that was. */
	private long basePositionMs;
	private long clockStartMs;

	public MiGuPlayer() {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** Prepares the renderers on a loading thread; listeners hear STATE_PREPARING, then STATE_READY or an error. */
	public synchronized void prepare(TrackRenderer... renderers) {
		if (this.renderers != null || released) {
			throw new IllegalStateException("already prepared or released");
		}
		this.renderers = renderers;
		setState(STATE_PREPARING);
		loader = new Thread("MiGuPlayer") {
			@Override
			public void run() {
				load();
			}
		};
		loader.setDaemon(true);
		loader.start();
	}

	public synchronized long getDuration() {
		return durationMs;
	}

	public synchronized long getCurrentPosition() {
		long position = basePositionMs;
		if (clockRunning()) {
			position += SystemClock.elapsedRealtime() - clockStartMs;
		}
		return durationMs >= 0 ? Math.min(position, durationMs) : position;
	}

	/** How much of the duration is loaded, 0-100 (0 while the duration is unknown). */
	public synchronized int getBufferedPercentage() {
		if (durationMs <= 0 || renderers == null) {
			return 0;
		}
		long bufferedUs = Long.MAX_VALUE;
		for (TrackRenderer renderer : renderers) {
			if (renderer != null) {
				bufferedUs = Math.min(bufferedUs, renderer.getBufferedPositionUs());
			}
		}
		return bufferedUs == Long.MAX_VALUE ? 0 : (int) Math.min(100, bufferedUs / 1000 * 100 / durationMs);
	}

	public synchronized boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public synchronized void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady) {
			return;
		}
		restartClock(getCurrentPosition());
		this.playWhenReady = playWhenReady;
		notifyState();
	}

	public synchronized void seekTo(long positionMs) {
		restartClock(positionMs);
		if (renderers != null) {
			for (TrackRenderer renderer : renderers) {
				if (renderer != null) {
					renderer.seekTo(positionMs * 1000);
				}
			}
		}
		if (state == STATE_ENDED && (durationMs < 0 || positionMs < durationMs)) {
			setState(STATE_READY);
		}
		notifyAll();
	}

	/** Stops loading and releases the renderers; the player can't be used again. */
	public void release() {
		Thread thread;
		synchronized (this) {
			if (released) {
				return;
			}
			restartClock(getCurrentPosition());
			released = true;
			state = STATE_IDLE;
			thread = loader;
			notifyAll();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean clockRunning() {
		return playWhenReady && state == STATE_READY;
	}

	private void restartClock(long positionMs) {
		basePositionMs = positionMs;
		clockStartMs = SystemClock.elapsedRealtime();
	}

	/** Changes the state; the clock keeps the position reached so far. Called with the lock held. */
	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		restartClock(getCurrentPosition());
		state = newState;
		notifyState();
	}

	private void notifyState() {
		final boolean when = playWhenReady;
		final int what = state;
		eventHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : listeners) {
					listener.onPlayerStateChanged(when, what);
				}
			}
		});
	}

	/** The loading thread: prepare, load the first media, then keep loading ahead of the position. */
	private void load() {
		TrackRenderer[] active = renderers;
		try {
			long durationUs = 0;
			for (TrackRenderer renderer : active) {
				if (renderer == null) {
					continue;
				}
				renderer.prepare();
				long d = renderer.getDurationUs();
				durationUs = durationUs < 0 || d < 0 ? -1 : Math.max(durationUs, d);
			}
			synchronized (this) {
				durationMs = durationUs < 0 ? -1 : durationUs / 1000;
			}
			while (true) {
				long positionUs;
				synchronized (this) {
					if (released) {
						break;
					}
					positionUs = getCurrentPosition() * 1000;
				}
				for (TrackRenderer renderer : active) {
					if (renderer != null) {
						renderer.continueBuffering(positionUs);
					}
				}
				synchronized (this) {
					if (released) {
						break;
					}
					if (state == STATE_PREPARING) {
						setState(STATE_READY);
					} else if (state == STATE_READY && durationMs >= 0 && getCurrentPosition() >= durationMs) {
						setState(STATE_ENDED);
					}
					wait(LOAD_INTERVAL_MS);
				}
			}
		} catch (final IOException e) {
			synchronized (this) {
				if (!released) {
					setState(STATE_IDLE);
					eventHandler.post(new Runnable() {
						public void run() {
							for (Listener listener : listeners) {
								listener.onPlayerError(e);
							}
						}
					});
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			for (TrackRenderer renderer : active) {
				if (renderer != null) {
					renderer.release();
				}
			}
		}
	}

}
