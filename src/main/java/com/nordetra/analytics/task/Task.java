package com.nordetra.analytics.task;

/**
 * A unit of work for TaskExecutor2; running it runs execute().
 */
public abstract class Task implements Runnable {

	@Override
	public void run() {
		execute();
	}

	public abstract void execute();
}
