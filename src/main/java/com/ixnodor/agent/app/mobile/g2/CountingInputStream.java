package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bytes read through it and tells its listeners once: complete at end of stream or on
 * close, error on an IOException. With bufferBody it reads the first Const.responseBodyLimit bytes
 * ahead, so getBufferAsString gives the start of the body before anyone reads it; those bytes are
 * then served to the reader first.
 */
public class CountingInputStream extends InputStream {
	private final InputStream in;
	private final List<FinishListener> listeners = new ArrayList<FinishListener>();
	private long count = 0;
	private boolean finished = false;
	private byte[] buffer = new byte[0];
	private int bufferPos = 0;

	public CountingInputStream(InputStream in) {
		this(in, false);
	}

	public CountingInputStream(InputStream in, boolean bufferBody) {
		if (in == null) {
			throw new NullPointerException("stream");
		}
		this.in = in;
		if (bufferBody) {
			byte[] b = new byte[Const.responseBodyLimit];
			int n = 0;
			try {
				int r;
				while (n < b.length && (r = in.read(b, n, b.length - n)) != -1) {
					n += r;
				}
			} catch (IOException e) {
				// keep what was read
			}
			buffer = new byte[n];
			System.arraycopy(b, 0, buffer, 0, n);
		}
	}

	public void addStreamCompleteListener(FinishListener listener) {
		listeners.add(listener);
	}

	/**
	 * The buffered start of the body as UTF-8 text; "" without bufferBody.
	 */
	public String getBufferAsString() {
		return new String(buffer, StandardCharsets.UTF_8);
	}

	@Override
	public int read() throws IOException {
		if (bufferPos < buffer.length) {
			count++;
			return buffer[bufferPos++] & 0xff;
		}
		int r;
		try {
			r = in.read();
		} catch (IOException e) {
			error(e);
			throw e;
		}
		if (r == -1) {
			complete();
		} else {
			count++;
		}
		return r;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (bufferPos < buffer.length) {
			int n = Math.min(len, buffer.length - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off, n);
			bufferPos += n;
			count += n;
			return n;
		}
		int r;
		try {
			r = in.read(b, off, len);
		} catch (IOException e) {
			error(e);
			throw e;
		}
		if (r == -1) {
			complete();
		} else {
			count += r;
		}
		return r;
	}

	@Override
	public long skip(long n) throws IOException {
		if (n > 0 && bufferPos < buffer.length) {
			int k = (int) Math.min(n, buffer.length - bufferPos);
			bufferPos += k;
			count += k;
			return k;
		}
		long s;
		try {
			s = in.skip(n);
		} catch (IOException e) {
			error(e);
			throw e;
		}
		count += s;
		return s;
	}

	@Override
	public int available() throws IOException {
		return (buffer.length - bufferPos) + in.available();
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} catch (IOException e) {
			error(e);
			throw e;
		}
		complete();
	}

	private void complete() {
		if (!finished) {
			finished = true;
			FinishEvent e = new FinishEvent(this, count);
			for (FinishListener l : listeners) {
				l.streamComplete(e);
			}
		}
	}

	private void error(Exception ex) {
		if (!finished) {
			finished = true;
			FinishEvent e = new FinishEvent(this, count, ex);
			for (FinishListener l : listeners) {
				l.streamError(e);
			}
		}
	}
}
