// Stands in for: the player library com.sellavo (no registry serves it), hls.HlsPlaylistParser.
// Written from its callers in com.sellavo.view: new HlsPlaylistParser(), handed to a ManifestFetcher.
package com.sellavo.hls;

import com.sellavo.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an HLS media playlist (RFC 8216): #EXTM3U first, #EXTINF:&lt;seconds&gt;[,title] before each segment
 * URI, #EXT-X-ENDLIST at the end of a complete one. Other tags are skipped. A master playlist
 * (#EXT-X-STREAM-INF) is refused: this stand-in plays one media playlist.
 */
public class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

	@Override
	public HlsPlaylist parse(String url, InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line = reader.readLine();
		if (line == null || !line.trim().startsWith("#EXTM3U")) {
			throw new IOException("not an m3u8 playlist: " + url);
		}
		List<HlsPlaylist.Segment> segments = new ArrayList<HlsPlaylist.Segment>();
		boolean ended = false;
		long pendingDurationUs = -1;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("#EXTINF:")) {
				String value = line.substring("#EXTINF:".length());
				int comma = value.indexOf(',');
				if (comma >= 0) {
					value = value.substring(0, comma);
				}
				try {
					pendingDurationUs = (long) (Double.parseDouble(value.trim()) * 1000000);
				} catch (NumberFormatException e) {
					throw new IOException("bad #EXTINF in " + url + ": " + line);
				}
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				ended = true;
			} else if (line.startsWith("#EXT-X-STREAM-INF")) {
				throw new IOException("master playlists are not supported: " + url);
			} else if (!line.startsWith("#")) {
				if (pendingDurationUs < 0) {
					throw new IOException("segment without #EXTINF in " + url + ": " + line);
				}
				segments.add(new HlsPlaylist.Segment(pendingDurationUs, line));
				pendingDurationUs = -1;
			}
		}
		return new HlsPlaylist(segments, ended);
	}

}
