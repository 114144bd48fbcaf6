// Stands in for: the player library com.sellavo (no registry serves it), SampleSource.
// Written from its callers in com.sellavo.view (the renderers take one; HlsSampleSource is one).
package com.sellavo;

import java.io.IOException;

/**
 * Where renderers get their media from. The stand-in only loads it: nothing is demuxed or decoded.
 */
public interface SampleSource {

	void prepare() throws IOException;

	/** In microseconds, or -1 if unknown. */
	long getDurationUs();

	/** Loads more media if the loaded part does not reach far enough past positionUs. */
	void continueBuffering(long positionUs) throws IOException;

	/** How far media is loaded, in microseconds. */
	long getBufferedPositionUs();

	void seekToUs(long positionUs);

	void release();

}
