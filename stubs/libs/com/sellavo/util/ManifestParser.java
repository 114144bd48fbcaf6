// Stands in for: the player library com.sellavo (no registry serves it), the parser a util.ManifestFetcher takes.
// Written from its callers in com.sellavo.view (HlsPlaylistParser is handed to the fetcher).
package com.sellavo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a fetched manifest into T.
 */
public interface ManifestParser<T> {

	/** in holds the manifest fetched from url. */
	T parse(String url, InputStream in) throws IOException;

}
