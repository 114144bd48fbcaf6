package com.nordetra.analytics.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the analytics tasks off the caller's thread, one at a time and in the order submitted, so
 * two uploads of the same queue never overlap.
 */
public final class TaskExecutor2 {
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

	private TaskExecutor2() {}

	public static void submit(Task task) {
		executorService.submit(task);
	}
}
