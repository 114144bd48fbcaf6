package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bytes written through it and tells its listeners once: complete on close, error on
 * an IOException.
 */
public class CountingOutputStream extends OutputStream {
	private final OutputStream out;
	private final List<FinishListener> listeners = new ArrayList<FinishListener>();
	private long count = 0;
	private boolean finished = false;

	public CountingOutputStream(OutputStream out) {
		this.out = out;
	}

	public void addStreamCompleteListener(FinishListener listener) {
		listeners.add(listener);
	}

	@Override
	public void write(int b) throws IOException {
		try {
			out.write(b);
		} catch (IOException e) {
			error(e);
			throw e;
		}
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(b, off, len);
		} catch (IOException e) {
			error(e);
			throw e;
		}
		count += len;
	}

	@Override
	public void flush() throws IOException {
		try {
			out.flush();
		} catch (IOException e) {
			error(e);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			out.close();
		} catch (IOException e) {
			error(e);
			throw e;
		}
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
