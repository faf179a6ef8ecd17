/*
 * Supplies one process-wide thread pool for background tasks, built once when the class loads.
 * Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the queue
 * rather than start more threads.
 */
package se.lanteno.dynapp.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * For example, 4 processors give a maximum of 9 threads.
	 */
	private static final int MAX_POOL_SIZE = (CPU_COUNT * 2) + 1;
	/**
	 * Idle threads stop after 1 idle second.
	 */
	private static final int KEEP_ALIVE_SECONDS = 1;

	private static final ThreadFactory THREAD_FACTORY = new TaskThreadFactory();

	private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<>();

	private static final Executor EXECUTOR = createExecutor();

	private static Executor createExecutor() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);
		// Lets core threads time out too, so an idle pool shrinks to zero threads after
		// KEEP_ALIVE_SECONDS.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	public static Executor getExecutor() {
		return EXECUTOR;
	}
}
