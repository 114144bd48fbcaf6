/*
 * Wraps an InputStream, passes each read to the wrapped stream, and stores the result in a
 * per-stream socket event tagged with the socket id. Array reads store the byte count, with end of
 * stream stored as 0. On an IOException they store the exception text and stack frames, then
 * rethrow it. Each call overwrites the event's fields, so the event holds only the latest read.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MSocketEvent;

import java.io.IOException;
import java.io.InputStream;

public class IxnodorInputStream extends InputStream {
	public String socketid = "";
	private MSocketEvent mse;
	public InputStream is;

	public IxnodorInputStream(InputStream is, String socketid) {
		this.is = is;
		this.socketid = socketid;
		mse = new MSocketEvent();
		mse.sockID = this.socketid;
		return;
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads are passed through without updating the event.
		return is.read();
	}

	@Override
	public void close() throws IOException {
		is.close();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			// Records the number of bytes actually read. If the read fails,
			// collectException records a count of 0.
			int n = is.read(buffer);
			sendData(n < 0 ? 0 : n);
			return n;
		} catch (IOException ex) {
			collectException(ex);
			throw ex;
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		try {
			int n = is.read(buffer, byteOffset, byteCount);
			sendData(n < 0 ? 0 : n);
			return n;
		} catch (IOException ex) {
			collectException(ex);
			throw ex;
		}
	}

	public void sendData(int bytes) {
		mse.sendDataNum = 0;
		mse.recDataNum = bytes;
		mse.socketStatus = "2";
		mse.exceptionInfo = "";
		return;
	}

	public void sendException(int sendDataSize, String exeception) {
		mse.sendDataNum = 0;
		mse.recDataNum = sendDataSize;
		mse.socketStatus = "2";
		mse.exceptionInfo = exeception;

		return;
	}

	/**
	 * Builds "toString||  at frame||..." with one entry per stack frame and stores it with a byte
	 * count of 0.
	 */
	public void collectException(Throwable e) {
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] ste = null;
		sb.append((e.toString() + "||"));

		ste = e.getStackTrace();
		for (int j = 0; j < ste.length; j++) {
			sb.append("  at " + ste[j].toString() + "||");
		}
		sendException(0, sb.toString());
	}
}
