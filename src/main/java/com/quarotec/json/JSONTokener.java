package com.quarotec.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android's org.json tokener, read from a stream as the cloud clients hand it their replies.
 */
public class JSONTokener extends org.json.JSONTokener {

	public JSONTokener(InputStream in) {
		super(read(in));
	}

	private static String read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
