// Stands in for: the player library com.sellavo (no registry serves it), hls.HlsPlaylist.
// Written from its callers in com.sellavo.view (the manifest HlsRendererBuilder gets and hands to HlsChunkSource).
package com.sellavo.hls;

import java.util.Collections;
import java.util.List;

/**
 * An HLS media playlist: its segments in order, and whether it is complete (#EXT-X-ENDLIST).
 */
public final class HlsPlaylist {

	/** One media segment: its duration (#EXTINF) and its URI as written (maybe relative). */
	public static final class Segment {
		public final long durationUs;
		public final String uri;

		public Segment(long durationUs, String uri) {
			this.durationUs = durationUs;
			this.uri = uri;
		}
	}

	public final List<Segment> segments;
	/** True when the playlist ends with #EXT-X-ENDLIST; otherwise it is live and its length unknown. */
	public final boolean ended;

	public HlsPlaylist(List<Segment> segments, boolean ended) {
		this.segments = Collections.unmodifiableList(segments);
		this.ended = ended;
	}

	/** The sum of the segment durations, or -1 for a live playlist. */
	public long getDurationUs() {
		if (!ended) {
			return -1;
		}
		long total = 0;
		for (Segment s : segments) {
			total += s.durationUs;
		}
		return total;
	}

}
