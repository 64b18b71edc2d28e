package com.velrerix.insight.util.time;

/**
 * Bounds of a duration, in nanoseconds: the minimum is included, the maximum is not.
 */
public class DurationRange {
	private final long minDurationNanos;
	private final long maxDurationNanos;

	/**
	 * Both bounds are stored as given, without any check.
	 */
	public DurationRange(long minDurationNanos, long maxDurationNanos) {
		this.minDurationNanos = minDurationNanos;
		this.maxDurationNanos = maxDurationNanos;
	}

	public long getMinDurationNanos() {
		return minDurationNanos;
	}

	public long getMaxDurationNanos() {
		return maxDurationNanos;
	}
}
