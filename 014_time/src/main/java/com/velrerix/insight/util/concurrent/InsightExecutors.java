package com.velrerix.insight.util.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the executors of Insight's background tasks - on daemon threads named after their
 * owner - and remembers them so that {@link #shutdownAll()} can stop them all when the
 * container stops.
 */
public final class InsightExecutors {
	/**
	 * Guarded by its own monitor.
	 */
	private static final Collection<ExecutorService> executors=new ArrayList<ExecutorService>();

	private InsightExecutors () {
		throw new UnsupportedOperationException("No instance");
	}

	public static ExecutorService newSingleThreadExecutor (Class<?> owner) {
		return register(Executors.newSingleThreadExecutor(threadFactory(owner)));
	}

	public static ScheduledExecutorService newSingleThreadScheduledExecutor (Class<?> owner) {
		return register(Executors.newSingleThreadScheduledExecutor(threadFactory(owner)));
	}

	/**
	 * Stops (interrupting their running tasks) all the executors created so far.
	 */
	public static void shutdownAll () {
		List<ExecutorService>	toStop;
		synchronized(executors) {
			// Copied and cleared under the lock, then stopped outside it, so shutdownNow never
			// runs while the lock is held.
			toStop = new ArrayList<ExecutorService>(executors);
			executors.clear();
		}
		for (ExecutorService e : toStop) {
			e.shutdownNow();
		}
	}

	private static <E extends ExecutorService> E register (E executor) {
		synchronized(executors) {
			// Pruning on every registration keeps executors that are already shut down from piling
			// up.
			executors.removeIf(ExecutorService::isShutdown);	// stopped by their owners
			executors.add(executor);
		}
		return executor;
	}

	private static ThreadFactory threadFactory (Class<?> owner) {
		final String		prefix=owner.getSimpleName() + "-";
		// A counter per factory numbers the threads from 1, e.g. Foo-1, then Foo-2 for a
		// replacement thread.
		final AtomicInteger	count=new AtomicInteger();
		return r -> {
			Thread	t=new Thread(r, prefix + count.incrementAndGet());
			// Daemon threads do not keep the JVM from exiting.
			t.setDaemon(true);
			return t;
		};
	}
}
