/*
 * Wraps an OutputStream and forwards each write. After a write returns, it stores the byte count,
 * socket status "2" and an empty exception text in its own socket event. A write that fails stores
 * the exception text and stack frames with a count of 0, then rethrows the exception. Because the
 * count is stored only after the wrapped write returns, a failed write never reports its requested
 * count.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MSocketEvent;

import java.io.IOException;
import java.io.OutputStream;

public class IxnodorOutputStream extends OutputStream {
	public String socketid = "";
	private MSocketEvent mse;
	public OutputStream os;

	public IxnodorOutputStream(OutputStream os, String _socketid) {
		this.os = os;
		socketid = _socketid;
		mse = new MSocketEvent();
		mse.sockID = socketid;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			os.write(buffer, offset, count);
			// Stores the requested count, since the wrapped write returns nothing; for example,
			// offset 4 and count 10 stores 10.
			sendData(count);
		} catch (IOException ex) {
			collectException(ex);
			throw ex;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			os.write(buffer);
			sendData(buffer.length);
		} catch (IOException ex) {
			collectException(ex);
			throw ex;
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		try {
			os.write(oneByte);
			// a single byte was written
			sendData(1);
		} catch (IOException ex) {
			collectException(ex);
			throw ex;
		}
	}

	@Override
	public void close() throws IOException {
		// Close is passed through without updating the event.
		os.close();
	}

	public void sendData(int bytes) {
		mse.sendDataNum = bytes;
		mse.recDataNum = 0;
		mse.socketStatus = "2";
		mse.exceptionInfo = "";
	}

	public void sendException(int sendByte, String exeception) {
		mse.sendDataNum = sendByte;
		mse.recDataNum = 0;
		mse.socketStatus = "2";
		mse.exceptionInfo = exeception;
	}

	/**
	 * Uses the same "toString||  at frame||..." format as IxnodorInputStream and always records
	 * 0 bytes.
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
