// Stands in for: the player library com.sellavo (no registry serves it), hls.HlsSampleSource.
// Written from its callers in com.sellavo.view: new HlsSampleSource(chunkSource, frameAccurate, rendererCount),
// shared by the video, audio and metadata renderers.
package com.sellavo.hls;

import com.sellavo.SampleSource;

import java.io.IOException;

/**
 * Loads the playlist's segments in order, keeping one segment ahead of the playback position, and
 * restarts the loading at the segment a seek lands in. Shared by all its renderers, so each call is
 * done once whichever renderer makes it. Seeks are always exact here (nothing is decoded), so
 * frameAccurate changes nothing; the renderer count is not needed to share the one load position.
 */
public class HlsSampleSource implements SampleSource {

	private final HlsChunkSource chunkSource;
	/** The next segment to load; segments [firstLoaded, nextSegment) are loaded. */
	private int firstLoaded;
	private int nextSegment;

	public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurate, int downstreamRendererCount) {
		this.chunkSource = chunkSource;
	}

	@Override
	public synchronized void prepare() throws IOException {
		if (chunkSource.getSegmentCount() == 0) {
			throw new IOException("the playlist has no segments");
		}
	}

	@Override
	public long getDurationUs() {
		return chunkSource.getDurationUs();
	}

	@Override
	public synchronized void continueBuffering(long positionUs) throws IOException {
		// Up to the segment after the one playing; one segment per call.
		if (nextSegment < chunkSource.getSegmentCount()
				&& nextSegment <= chunkSource.getSegmentIndex(positionUs) + 1) {
			chunkSource.loadSegment(nextSegment);
			nextSegment++;
		}
	}

	@Override
	public synchronized long getBufferedPositionUs() {
		return nextSegment == firstLoaded ? chunkSource.getSegmentStartUs(firstLoaded)
				: chunkSource.getSegmentEndUs(nextSegment - 1);
	}

	@Override
	public synchronized void seekToUs(long positionUs) {
		int index = chunkSource.getSegmentIndex(positionUs);
		if (index < firstLoaded || index >= nextSegment) {
			firstLoaded = index;
			nextSegment = index;
		}
	}

	@Override
	public void release() {
	}

}
