package com.VelreRel.sys;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static executor for running asynchronous tasks.
 *
 */
public class TaskExecutor {
	/**
	 * At most 10 tasks run at once. Further submissions wait in the pool's unbounded queue until a
	 * thread is free.
	 */
	private static final ExecutorService executorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Prevents instantiation.
	 */
	private TaskExecutor() {}
	
	/**
	 * This method submits task to ExecutionService for execution.
	 * @param task Executable instance.
	 */
	public static void Execute(Runnable task) {
        executorService.submit(task);
    }
}
