package se.lanteno.dynapp.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the numbered daemon threads of TaskExecutor's pool, so the pool never keeps the process
 * alive.
 */
class TaskThreadFactory implements ThreadFactory {

	private final AtomicInteger count = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "TaskExecutor #" + count.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
