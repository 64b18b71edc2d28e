package com.velrerix.insight.util.lock;

import com.velrerix.insight.util.time.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One (re-entrant) lock per distinct key. A lock no thread holds or waits for is discarded at the
 * first access after both the clear timeout and the given number of accesses have passed since
 * the previous clearing.
 */
public class LockList<T> {
	private final long lockTimeoutNanos, clearTimeoutNanos;
	private final int accessesPerClear;
	private final Map<T,KeyLock> locks=new HashMap<T,KeyLock>();
	private int accessesSinceClear;
	private long lastClearNanos=System.nanoTime();

	public LockList (Time lockTimeout, Time clearTimeout, int numAccessesPerClear) {
		lockTimeoutNanos = lockTimeout.getNanos();
		clearTimeoutNanos = clearTimeout.getNanos();
		accessesPerClear = numAccessesPerClear;
	}

	/**
	 * Waits up to the lock timeout for the key's lock
	 * @throws IllegalStateException If timed out or interrupted while waiting
	 */
	public void lock (T key) {
		KeyLock	keyLock;
		synchronized(locks) {
			clearUnusedLocks();
			// users is raised under the map's monitor before waiting, so a clearing cannot drop a
			// lock a thread is about to wait for.
			keyLock = locks.computeIfAbsent(key, k -> new KeyLock());
			keyLock.users++;
		}

		boolean	locked=false;
		try {
			// Waits outside the map's monitor so other keys can be locked and unlocked meanwhile.
			locked = keyLock.tryLock(lockTimeoutNanos, TimeUnit.NANOSECONDS);
		} catch(InterruptedException e) {
			// An interrupt is handled like a timeout, with the flag restored.
			Thread.currentThread().interrupt();
		} finally {
			if (!locked) {
				synchronized(locks) {
					keyLock.users--;
				}
			}
		}

		if (!locked) {
			throw new IllegalStateException("Failed to lock " + key + " within " + TimeUnit.NANOSECONDS.toMillis(lockTimeoutNanos) + " msec.");
		}
	}

	/**
	 * Releases one hold of the key's lock by the current thread
	 * @throws IllegalMonitorStateException If the current thread does not hold it
	 */
	public void unlock (T key) {
		synchronized(locks) {
			KeyLock	keyLock=locks.get(key);
			if (keyLock == null) {
				throw new IllegalMonitorStateException("Not locked: " + key);
			}
			// Throws before users is lowered when this thread does not hold the lock, so the count
			// stays unchanged.
			keyLock.unlock();
			keyLock.users--;
		}
	}

	private void clearUnusedLocks () {
		long	now=System.nanoTime();
		// Both must hold: enough accesses and the clear timeout since the last clearing; comparing
		// nanoTime differences stays correct across wrap-around.
		if ((++accessesSinceClear < accessesPerClear) || ((now - lastClearNanos) < clearTimeoutNanos)) {
			return;
		}

		// A later lock of a dropped key creates a new lock.
		locks.values().removeIf(l -> l.users <= 0);
		accessesSinceClear = 0;
		lastClearNanos = now;
	}

	@SuppressWarnings("serial")
	private static class KeyLock extends ReentrantLock {
		/** threads holding or waiting for the lock - guarded by the owning map */
		int users;
	}
}
