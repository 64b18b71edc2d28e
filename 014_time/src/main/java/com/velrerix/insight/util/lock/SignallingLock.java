package com.velrerix.insight.util.lock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A single pending signal: signals offered while one is already pending merge into it, and each
 * wait consumes it.
 */
public class SignallingLock {
	/**
	 * Capacity 1 makes offers merge: a second offer returns false instead of blocking.
	 */
	private final BlockingQueue<Boolean> signal=new ArrayBlockingQueue<Boolean>(1);

	public SignallingLock () {
		super();
	}

	/**
	 * @return {@code true} if a new signal was raised - {@code false} if one was already pending
	 */
	public boolean offer () {
		return signal.offer(Boolean.TRUE);
	}

	/**
	 * @return {@code true} if a signal was consumed within the given time
	 */
	public boolean poll (long timeout, TimeUnit unit) throws InterruptedException {
		return signal.poll(timeout, unit) != null;
	}

	/**
	 * Waits until a signal is pending and consumes it
	 */
	public void take () throws InterruptedException {
		// Blocks with no time limit.
		signal.take();
	}
}
