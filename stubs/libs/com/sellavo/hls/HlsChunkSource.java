// Stands in for: the player library com.sellavo (no registry serves it), hls.HlsChunkSource.
// Written from its callers in com.sellavo.view: new HlsChunkSource(dataSource, playlistUrl, playlist,
// bandwidthMeter, variantIndices, adaptiveMode).
package com.sellavo.hls;

import com.sellavo.upstream.BandwidthMeter;
import com.sellavo.upstream.DataSource;

import java.io.IOException;
import java.net.URL;

/**
 * The segments of one media playlist, where each starts and ends in time, and loading one through the data
 * source. The stand-in has a single variant, so the bandwidth meter, variant indices and adaptive mode
 * choose nothing and are not used.
 */
public class HlsChunkSource {

	private final DataSource dataSource;
	private final String playlistUrl;
	private final HlsPlaylist playlist;
	private final long[] startUs;

	public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
		this.dataSource = dataSource;
		this.playlistUrl = playlistUrl;
		this.playlist = playlist;
		startUs = new long[playlist.segments.size() + 1];
		for (int i = 0; i < playlist.segments.size(); i++) {
			startUs[i + 1] = startUs[i] + playlist.segments.get(i).durationUs;
		}
	}

	public long getDurationUs() {
		return playlist.getDurationUs();
	}

	public int getSegmentCount() {
		return playlist.segments.size();
	}

	public long getSegmentStartUs(int index) {
		return startUs[index];
	}

	public long getSegmentEndUs(int index) {
		return startUs[index + 1];
	}

	/** The segment playing at positionUs (the last one past the end). */
	public int getSegmentIndex(long positionUs) {
		for (int i = 0; i < getSegmentCount(); i++) {
			if (positionUs < startUs[i + 1]) {
				return i;
			}
		}
		return Math.max(0, getSegmentCount() - 1);
	}

	/** Loads segment index in full (URI resolved against the playlist's URL). */
	public void loadSegment(int index) throws IOException {
		String uri = new URL(new URL(playlistUrl), playlist.segments.get(index).uri).toString();
		byte[] buffer = new byte[8192];
		dataSource.open(uri);
		try {
			while (dataSource.read(buffer, 0, buffer.length) != -1) {
			}
		} finally {
			dataSource.close();
		}
	}

}
