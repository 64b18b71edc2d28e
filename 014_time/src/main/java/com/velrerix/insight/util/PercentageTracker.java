package com.velrerix.insight.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Allows a set percentage of the processed values, spread evenly over them: with a ratio of 25
 * every 4th value is allowed.
 */
public class PercentageTracker {
	private final String name;
	private final AtomicLong numValues=new AtomicLong();
	private volatile int trackedRatio;

	public PercentageTracker (String trackerName) {
		name = trackerName;
	}

	/**
	 * @param ratio Percentage (0-100) of the values to allow
	 */
	public void setTrackedRatio (int ratio) {
		trackedRatio = ratio;
	}

	/**
	 * Counts one more value.
	 * @return {@code true} if this value falls within the tracked ratio
	 */
	public boolean isValueProcessingAllowed () {
		long	n=numValues.incrementAndGet();
		// Read once, so both terms below use the same ratio even if it is changed meanwhile.
		int		ratio=trackedRatio;
		// True when floor(n * ratio / 100) steps up: with ratio 25, n=4 gives 1 > 0, n=5 gives 1 >
		// 1 (false); ratio 0 never allows, 100 always does.
		return ((n * ratio) / 100L) > (((n - 1L) * ratio) / 100L);
	}

	@Override
	public String toString () {
		return name + "[" + trackedRatio + "%]";
	}
}
