package com.sellavo.view;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.sellavo.MediaCodecVideoTrackRenderer;
import com.sellavo.MiGuPlayer;
import com.sellavo.TrackRenderer;
import com.sellavo.metadata.MetadataRenderer;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages a {@link MiGuPlayer} and its renderers. prepare() asks the {@link RendererBuilder} for renderers and
 * prepares the player with them; video is renderer 0, audio renderer 1. Listeners are called on the main
 * looper.
 */
public class MiGuPlayerDemo implements MediaCodecVideoTrackRenderer.EventListener {

	/** Told about the playback state, errors and the video size. */
	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onError(Exception e);
		void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
	}

	/** Builds the renderers for a data source. */
	public interface RendererBuilder {
		void setDataSource(String url);
		void buildRenderers(MiGuPlayerDemo player, RendererBuilderCallback callback);
	}

	/** Receives the built renderers, or the reason none could be built. */
	public interface RendererBuilderCallback {
		void onRenderers(String[][] trackNames, Object[] trackSources, TrackRenderer[] renderers);
		void onRenderersError(Exception e);
	}

	/** Told about playback details; the player library reports none, so it has no members. */
	public interface InfoListener {
	}

	/** Told about errors the player recovers from; the player library reports none, so it has no members. */
	public interface InternalErrorListener {
	}

	private static final int TYPE_VIDEO = 0;

	private final RendererBuilder rendererBuilder;
	private final MiGuPlayer player;
	private final MiGuPlayerController playerControl;
	private final Handler mainHandler;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final MetadataRenderer<Map<String, Object>> id3MetadataRenderer =
			new MetadataRenderer<Map<String, Object>>() {
			};

	/** The callback of the current prepare; a result for an older one (or after release) is dropped. */
	private RendererBuilderCallback builderCallback;
	private MediaCodecVideoTrackRenderer videoRenderer;
	private Surface surface;

	public MiGuPlayerDemo(RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
		mainHandler = new Handler(Looper.getMainLooper());
		player = new MiGuPlayer();
		player.addListener(new MiGuPlayer.Listener() {
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				for (Listener listener : listeners) {
					listener.onStateChanged(playWhenReady, playbackState);
				}
			}
			public void onPlayerError(Exception e) {
				reportError(e);
			}
		});
		playerControl = new MiGuPlayerController(player);
	}

	public MediaController.MediaPlayerControl getPlayerControl() {
		return playerControl;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** The player library reports no playback details, so the listener is never called. */
	public void setInfoListener(InfoListener listener) {
	}

	/** The player library reports no recovered errors, so the listener is never called. */
	public void setInternalErrorListener(InternalErrorListener listener) {
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public MetadataRenderer<Map<String, Object>> getId3MetadataRenderer() {
		return id3MetadataRenderer;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
		if (videoRenderer != null) {
			videoRenderer.setSurface(surface);
		}
	}

	/** Clears the surface; when this returns the renderer no longer holds it. */
	public void blockingClearSurface() {
		surface = null;
		if (videoRenderer != null) {
			videoRenderer.setSurface(null);
		}
	}

	public void prepare() {
		final RendererBuilderCallback callback = new RendererBuilderCallback() {
			public void onRenderers(String[][] trackNames, Object[] trackSources, TrackRenderer[] renderers) {
				if (builderCallback == this) {
					onRenderersBuilt(renderers);
				}
			}
			public void onRenderersError(Exception e) {
				if (builderCallback == this) {
					reportError(e);
				}
			}
		};
		builderCallback = callback;
		rendererBuilder.buildRenderers(this, callback);
	}

	private void onRenderersBuilt(TrackRenderer[] renderers) {
		builderCallback = null;
		if (renderers[TYPE_VIDEO] instanceof MediaCodecVideoTrackRenderer) {
			videoRenderer = (MediaCodecVideoTrackRenderer) renderers[TYPE_VIDEO];
			videoRenderer.setSurface(surface);
		}
		player.prepare(renderers);
	}

	private void reportError(Exception e) {
		builderCallback = null;
		for (Listener listener : listeners) {
			listener.onError(e);
		}
	}

	public void seekTo(long positionMs) {
		player.seekTo(positionMs);
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public void release() {
		builderCallback = null;
		surface = null;
		player.release();
	}

}
