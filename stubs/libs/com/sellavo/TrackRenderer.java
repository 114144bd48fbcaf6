// Stands in for: the player library com.sellavo (no registry serves it), TrackRenderer.
// Written from its callers in com.sellavo.view (the renderers HlsRendererBuilder hands to the player).
package com.sellavo;

import java.io.IOException;

/**
 * One track of the playback, fed by a {@link SampleSource}. The stand-in renders nothing: a renderer
 * hands preparing, loading and seeking on to its source.
 */
public abstract class TrackRenderer {

	private final SampleSource source;

	protected TrackRenderer(SampleSource source) {
		this.source = source;
	}

	public void prepare() throws IOException {
		source.prepare();
	}

	public long getDurationUs() {
		return source.getDurationUs();
	}

	public void continueBuffering(long positionUs) throws IOException {
		source.continueBuffering(positionUs);
	}

	public long getBufferedPositionUs() {
		return source.getBufferedPositionUs();
	}

	public void seekTo(long positionUs) {
		source.seekToUs(positionUs);
	}

	public void release() {
		source.release();
	}

}
