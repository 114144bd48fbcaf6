package com.ixnodor.agent.app.mobile.g2;

import java.util.EventObject;

/**
 * The end of a counted stream: the bytes that went through it, and the exception if it failed.
 */
public class FinishEvent extends EventObject {
	private final long bytes;
	private final Exception exception;

	public FinishEvent(Object source, long bytes) {
		this(source, bytes, null);
	}

	public FinishEvent(Object source, long bytes, Exception exception) {
		super(source);
		this.bytes = bytes;
		this.exception = exception;
	}

	public long getBytes() {
		return bytes;
	}

	public Exception getException() {
		return exception;
	}
}
