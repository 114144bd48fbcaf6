package com.quarotec.cloudtalk.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer, advancing its position.
 */
public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		if (!buffer.hasRemaining()) {
			return -1;
		}
		return buffer.get() & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		len = Math.min(len, buffer.remaining());
		buffer.get(b, off, len);
		return len;
	}

}
