// Stands in for: the player library com.sellavo (no registry serves it), upstream.UriDataSource.
// Written from its callers in com.sellavo.view: new UriDataSource(userAgent, transferListener).
package com.sellavo.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A {@link DataSource} over HTTP(S) (HttpURLConnection, with the given User-Agent). It tells the listener
 * about each transfer.
 */
public class UriDataSource implements DataSource {

	private final String userAgent;
	private final TransferListener listener;

	private HttpURLConnection connection;
	private InputStream in;

	public UriDataSource(String userAgent, TransferListener listener) {
		this.userAgent = userAgent;
		this.listener = listener;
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
		if (listener != null) {
			listener.onTransferStart();
		}
		return connection.getContentLengthLong();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = in.read(buffer, offset, length);
		if (n > 0 && listener != null) {
			listener.onBytesTransferred(n);
		}
		return n;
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
			if (listener != null) {
				listener.onTransferEnd();
			}
		}
	}

}
