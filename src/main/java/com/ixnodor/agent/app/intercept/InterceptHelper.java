package com.ixnodor.agent.app.intercept;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MThreadBreakdown;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The crash hook: when ConfManager.recordUncaughtError is on, an uncaught exception is stored as a
 * "thread_breakdowns" row (is_thread_break 0) and then handed to the handler that was there before.
 */
public class InterceptHelper {
	private static boolean installed = false;

	public static synchronized void handleException() {
		if (installed || !ConfManager.recordUncaughtError.get()) {
			return;
		}
		installed = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try {
					record(e);
				} catch (Exception ignored) {
				}
				if (previous != null) {
					previous.uncaughtException(t, e);
				}
			}
		});
	}

	private static void record(Throwable e) {
		MThreadBreakdown tb = new MThreadBreakdown();
		tb.is_thread_break = 0;
		tb.crash_name = e.getClass().getName();
		StackTraceElement[] stack = e.getStackTrace();
		if (stack.length > 0) {
			tb.class_name = stack[0].getClassName();
			tb.method_name = stack[0].getMethodName();
			tb.lineNum = String.valueOf(stack[0].getLineNumber());
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		tb.track_details = sw.toString().replace("\"", "'").replace("\r", "").replace("\n", "\\n").replace("\t", " ");
		tb.timestamp = IxnodorTimer.getIxnodorTimeMilli();
		tb.collect_time = System.currentTimeMillis();
		MobileDispatcher.db.insert(tb.toString(), MThreadBreakdown.jsonPropName);
	}
}
