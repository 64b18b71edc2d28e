package com.velrerix.insight.util.time;

/**
 * Source of the current wall-clock time, so callers can use a controllable clock in place of the
 * system one.
 */
public interface TimeService {
	/**
	 * @return the current time in epoch milliseconds
	 */
	long now();

	/**
	 * Same value as now(), for callers that want the unit stated in the method name.
	 */
	default long nowMillis() {
		return now();
	}

	/**
	 * @return {@code false} if interrupted before the time elapsed
	 */
	boolean sleep(long millis);
}
