package com.velrerix.insight.util;

/**
 * Runs {@link #execute()} again, after a delay, when it throws one of the retryable exceptions.
 */
public abstract class SimpleRetryTemplate<T> {
	private final Class<?>[] retryableExceptions;

	protected SimpleRetryTemplate (Class<?>[] retryOn) {
		retryableExceptions = retryOn;
	}

	protected abstract T execute ();

	/**
	 * @param maxAttempts Max. number of times {@link #execute()} is invoked
	 * @param delayMillis Pause between attempts
	 * @return The first successful result
	 * @throws RuntimeException The last failure - or the first that is not retryable
	 */
	public T retry (int maxAttempts, long delayMillis) {
		// A maxAttempts of 0 or less still invokes execute once: the limit is only checked after a
		// failure.
		for (int attempt=1; ; attempt++) {
			try {
				return execute();
			} catch(RuntimeException e) {
				// Checked before sleeping, so no pause follows the last attempt; Errors are not
				// caught and are never retried.
				if ((attempt >= maxAttempts) || (!isRetryable(e))) {
					throw e;
				}
			}

			try {
				Thread.sleep(delayMillis);
			} catch(InterruptedException e) {
				// Restores the interrupt flag before giving up.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted between attempts", e);
			}
		}
	}

	private boolean isRetryable (RuntimeException e) {
		for (Class<?> c : retryableExceptions) {
			if (c.isInstance(e)) {
				return true;
			}
		}
		return false;
	}
}
