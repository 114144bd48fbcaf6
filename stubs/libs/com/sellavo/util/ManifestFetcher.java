// Stands in for: the player library com.sellavo (no registry serves it), util.ManifestFetcher.
// Written from its callers in com.sellavo.view: new ManifestFetcher<T>(parser, contentId, url, userAgent),
// singleLoad(looper, callback), ManifestCallback{onManifest, onManifestError}.
package com.sellavo.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a manifest over HTTP on its own thread, parses it, and delivers the result on the given looper.
 */
public class ManifestFetcher<T> {

	public interface ManifestCallback<T> {

		void onManifest(String contentId, T manifest);

		void onManifestError(String contentId, IOException e);

	}

	private final ManifestParser<T> parser;
	private final String contentId;
	private final String url;
	private final String userAgent;

	public ManifestFetcher(ManifestParser<T> parser, String contentId, String url, String userAgent) {
		this.parser = parser;
		this.contentId = contentId;
		this.url = url;
		this.userAgent = userAgent;
	}

	/** Loads the manifest once; the callback runs on callbackLooper. */
	public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
		final Handler handler = new Handler(callbackLooper);
		Thread loader = new Thread("ManifestFetcher") {
			@Override
			public void run() {
				try {
					final T manifest = load();
					handler.post(new Runnable() {
						public void run() {
							callback.onManifest(contentId, manifest);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						public void run() {
							callback.onManifestError(contentId, e);
						}
					});
				}
			}
		};
		loader.setDaemon(true);
		loader.start();
	}

	private T load() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("User-Agent", userAgent);
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return parser.parse(url, in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

}
