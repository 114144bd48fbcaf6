// Stands in for: the player library com.sellavo (no registry serves it), upstream.UriDataSource.
// Written from its callers in com.sellavo.view: new UriDataSource(userAgent, transferListener).
package com.sellavo.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A {@link DataSource} over HTTP(S) (HttpURLConnection, with the given User-Agent). The transfer listener
 * has nothing to be told in this stand-in and is not used.
 */
public class UriDataSource implements DataSource {

	private final String userAgent;

	private HttpURLConnection connection;
	private InputStream in;

	public UriDataSource(String userAgent, TransferListener listener) {
		this.userAgent = userAgent;
	}

	@Override
	public long open(String uri) throws IOException {
		connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if (code / 100 != 2) {
			connection.disconnect();
			connection = null;
			throw new IOException("HTTP " + code + " for " + uri);
		}
		in = connection.getInputStream();
		return connection.getContentLengthLong();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (connection == null) {
			return;
		}
		try {
			in.close();
		} finally {
			connection.disconnect();
			connection = null;
			in = null;
		}
	}

}
