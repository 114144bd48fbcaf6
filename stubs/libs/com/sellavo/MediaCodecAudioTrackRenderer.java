// Stands in for: the player library com.sellavo (no registry serves it), MediaCodecAudioTrackRenderer.
// Written from its callers in com.sellavo.view: new MediaCodecAudioTrackRenderer(source).
package com.sellavo;

/**
 * The audio track. The stand-in decodes and plays nothing.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

	public MediaCodecAudioTrackRenderer(SampleSource source) {
		super(source);
	}

}
