/*
 * Carries timing and thread data for one traced method call and hands itself to the dispatcher on
 * exit. The constructor stamps exclusiveTime, enterTrace records the thread id and entry time, and
 * exitTrace adds the exit time, thread details and names before dispatching. All three times come
 * from getIxnodorTimeMicro, even in fields named Milli. Any exception raised inside exitTrace is
 * swallowed.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

public class Ixnodor_trace {

	public long enterTimeMilli = 0;
	public long exclusiveTime = 0;
	public long exitTimeMilli = 0;
	public int threadType = 0;
	public long threadId = 0;
	public String threadName = "N";
	public String className;
	public String methodName;
	public String eventType;

	public Ixnodor_trace() {
		this.exclusiveTime = IxnodorTimer.getIxnodorTimeMicro();
	}

	public Ixnodor_trace(String eventType) {
		this.exclusiveTime = IxnodorTimer.getIxnodorTimeMicro();
		this.eventType = eventType;
	}

	public void enterTrace() {
		this.threadId = Thread.currentThread().getId();
		this.enterTimeMilli = IxnodorTimer.getIxnodorTimeMicro();
	}

	public void exitTrace(String className, String methodName) {
		try {
			this.exitTimeMilli = IxnodorTimer.getIxnodorTimeMicro();
			// Only a thread named "main" gets type 0; every other thread gets type 1.
			this.threadType = Thread.currentThread().getName().equals("main") ? 0 : 1;
			this.threadId = Thread.currentThread().getId();
			this.threadName = Thread.currentThread().getName();
			this.className = className;
			this.methodName = methodName;
			MobileDispatcher.insetInteractionEvent(this);
		} catch (Exception e) {

		}
	}
}
