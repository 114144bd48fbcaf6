package com.nordetra.analytics.task;

import com.VelreRel.sys.TaskExecutor;

/**
 * Runs the analytics tasks off the caller's thread on the app's TaskExecutor; ClientAgent's
 * uploadPending is synchronized, so two uploads of the same queue never overlap.
 */
public final class TaskExecutor2 {

	private TaskExecutor2() {}

	public static void submit(Task task) {
		TaskExecutor.Execute(task);
	}
}
