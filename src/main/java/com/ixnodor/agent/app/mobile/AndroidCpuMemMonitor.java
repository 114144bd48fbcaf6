package com.ixnodor.agent.app.mobile;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MThreadBreakdown;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * Samples the process's CPU use and free heap every few seconds. When CPU use is above
 * ConfManager.thresholdMaxCPUUsage (percent) or free heap below thresholdLeasFreeHeapMB, it stores
 * the main thread's stack as a "thread_breakdowns" row.
 */
public class AndroidCpuMemMonitor extends Thread {
	private static final long SAMPLE_MILLIS = 10000;

	public AndroidCpuMemMonitor() {
		super("IxnodorCpuMemMonitor");
	}

	@Override
	public void run() {
		long lastCpu = Process.getElapsedCpuTime();
		long lastWall = SystemClock.elapsedRealtime();
		while (true) {
			try {
				Thread.sleep(SAMPLE_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			long cpu = Process.getElapsedCpuTime();
			long wall = SystemClock.elapsedRealtime();
			int cores = Runtime.getRuntime().availableProcessors();
			long cpuUsed = wall > lastWall ? (cpu - lastCpu) * 100 / ((wall - lastWall) * cores) : 0;
			lastCpu = cpu;
			lastWall = wall;
			Runtime rt = Runtime.getRuntime();
			long usedBytes = rt.totalMemory() - rt.freeMemory();
			long freeMB = (rt.maxMemory() - usedBytes) / (1024 * 1024);
			if (MobileDispatcher.db != null && (cpuUsed > ConfManager.thresholdMaxCPUUsage.get()
					|| freeMB < ConfManager.thresholdLeasFreeHeapMB.get())) {
				record(cpuUsed, usedBytes / (1024 * 1024));
			}
		}
	}

	private void record(long cpuUsed, long memUsedMB) {
		Thread main = Looper.getMainLooper().getThread();
		StackTraceElement[] stack = main.getStackTrace();
		MThreadBreakdown tb = new MThreadBreakdown();
		StringBuilder details = new StringBuilder();
		for (StackTraceElement el : stack) {
			details.append(el.toString()).append("\\n");
		}
		if (stack.length > 0) {
			tb.class_name = stack[0].getClassName();
			tb.method_name = stack[0].getMethodName();
			tb.lineNum = String.valueOf(stack[0].getLineNumber());
		}
		tb.track_details = details.toString();
		tb.timestamp = IxnodorTimer.getIxnodorTimeMilli();
		tb.collect_time = System.currentTimeMillis();
		tb.cpu_used = cpuUsed;
		tb.mem_used = memUsedMB;
		MobileDispatcher.db.insert(tb.toString(), MThreadBreakdown.jsonPropName);
	}
}
