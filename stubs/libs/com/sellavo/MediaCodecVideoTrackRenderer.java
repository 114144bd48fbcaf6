// Stands in for: the player library com.sellavo (no registry serves it), MediaCodecVideoTrackRenderer.
// Written from its callers in com.sellavo.view: new MediaCodecVideoTrackRenderer(source, scalingMode,
// allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCountToNotify), and the surface the
// player hands it.
package com.sellavo;

import android.os.Handler;
import android.view.Surface;

/**
 * The video track. The stand-in decodes nothing, so it never draws on its surface, and it has no video
 * size, dropped frame or decoder event to report: the scaling mode, joining time, handler, listener and
 * dropped-frame count are not used.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

	/** Told about video events; the stand-in raises none. */
	public interface EventListener {
	}

	public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
			Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
		super(source);
	}

	/** Sets the surface to draw on (null clears it); the stand-in draws nothing on it. */
	public void setSurface(Surface surface) {
	}

}
