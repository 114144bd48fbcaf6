package com.ixnodor.agent.app.mobile.g2;

/**
 * Told once when a counted stream ends, normally or with an error.
 */
public interface FinishListener {
	void streamComplete(FinishEvent e);

	void streamError(FinishEvent e);
}
