/*
 * Runs as a background thread that groups activity lifecycle calls into sessions.
 * addActivityLifecycleEvent keeps the last onStart, onStop or main onCreate per activity class and
 * fixes the session start. Every 500 ms run checks whether every tracked activity's last call is
 * onStop. If so, finishSession writes an MSession to nest_sessions that ends at the latest
 * recorded timestamp, then clears all state for the next session. The map is guarded by
 * synchronizing on it.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.mobile.EventsHolder;

import java.util.HashMap;
import java.util.Map;

public class SessionObserver extends Thread {
	private int thresholdMillis = 2000;
	/**
	 * Keyed by class name with '/' replaced by '.', holding each activity's last tracked lifecycle
	 * call.
	 */
	private Map<String, SessionState> states = new HashMap<String, SessionState>();
	private long started;
	private long startedMicro;
	private int isStartup;
	private long lastCheckEnded;

	public SessionObserver() {
		super();
		this.reset();
	}

	public void destroy() {
		EventsHolder.destory();
	}

	@Override
	public void run() {
		// The loop has no exit; an interrupt is printed and polling continues.
		do {
			try {
				Thread.currentThread();
				Thread.sleep(500);
				// An empty map also counts as all stopped, but finishSession then returns without
				// writing.
				boolean allStopped = true;
				synchronized (states) {
					for (Map.Entry<String, SessionState> activity : states.entrySet()) {
						if (!activity.getValue().methodName.equals("onStop")) {
							allStopped = false;
							break;
						}
					}
				}
				if (allStopped) {
					this.finishSession();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (true);
	}

	public void finishSession() {
		synchronized (states) {
			if (states.size() == 0) {
				return;
			}
		}
		MSession s = new MSession();
		s.is_setup = isStartup;
		s.startMilli = started;
		s.startMicro = startedMicro;
		// The map was non-empty at the check above, so the loop normally replaces this with the
		// newest timestamp.
		long endMicro = Long.MIN_VALUE;
		synchronized (states) {
			for (Map.Entry<String, SessionState> activity : states.entrySet()) {
				if (activity.getValue().timestampMicro > endMicro) {
					endMicro = activity.getValue().timestampMicro;
				}
			}
		}
		// For example, endMicro 5000000 with startedMicro 2000000 gives endMilli 5000 and
		// durationMicro 3000000.
		s.endMilli = endMicro / 1000l;
		s.endMicro = endMicro;
		s.durationMicro = endMicro - startedMicro;
		// Clearing before the insert empties the map, so the next poll finds it empty and does not
		// write the same session again.
		this.reset();
		MobileDispatcher.db.insert(s.toString(), "nest_sessions");
	}

	public void reset() {
		synchronized (states) {
			states.clear();
		}
		isStartup = 0;
		started = 0;
		startedMicro = 0;
		lastCheckEnded = 0;
	}

	public void addActivityLifecycleEvent(boolean isMainActivity, String className, String methodName,
			long timestampMicro) {
		boolean put = false;
		String s = className.replace('/', '.');
		synchronized (states) {
		// Only the first onStart of an empty session sets the start; later activities keep it.
		if (methodName.equals("onStart")) {
			if (states.size() == 0) {
				started = timestampMicro / 1000l;
				this.startedMicro = timestampMicro;
			}
			put = true;
		} else if (methodName.equals("onStop")) {
			put = true;
		} else if (methodName.equals("onCreate")) {
			if (isMainActivity) {
				isStartup = 1;
				started = timestampMicro / 1000l;
				this.startedMicro = timestampMicro;
				put = true;
			}
		}
		if (put) {
			// An existing entry is reused and overwritten, so each class holds only its latest
			// call.
			SessionState m = states.get(s);
			if (m == null) {
				m = new SessionState();
			}
			m.methodName = methodName;
			m.timestamp = timestampMicro / 1000l;
			m.timestampMicro = timestampMicro;
			states.put(s, m);
		}
		}
	}

	/**
	 * Last tracked lifecycle call of one activity, in milliseconds and microseconds; toString
	 * gives the method name.
	 */
	static class SessionState {
		String methodName;
		long timestamp;
		long timestampMicro;
		@Override
		public String toString(){
			return methodName;
		}
	}
}
