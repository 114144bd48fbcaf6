// Stands in for: the player library com.sellavo (no registry serves it), metadata.MetadataTrackRenderer.
// Written from its callers in com.sellavo.view: new MetadataTrackRenderer<T>(source, parser, renderer, looper).
package com.sellavo.metadata;

import android.os.Looper;

import com.sellavo.SampleSource;
import com.sellavo.TrackRenderer;

/**
 * The timed-metadata track. The stand-in parses and delivers nothing; the parser, renderer and looper are
 * are not used.
 */
public class MetadataTrackRenderer<T> extends TrackRenderer {

	public MetadataTrackRenderer(SampleSource source, MetadataParser<T> parser,
			MetadataRenderer<T> renderer, Looper rendererLooper) {
		super(source);
	}

}
