// Stands in for: the player library com.sellavo (no registry serves it), upstream.DataSource.
// Written from its callers in com.sellavo.view (HlsRendererBuilder hands a UriDataSource to the chunk source).
package com.sellavo.upstream;

import java.io.IOException;

/**
 * Reads the bytes at a URI: open, read until -1, close.
 */
public interface DataSource {

	/** Opens the URI and returns its length in bytes, or -1 if unknown. */
	long open(String uri) throws IOException;

	/** Reads up to length bytes into buffer; returns -1 at the end. */
	int read(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;

}
