/*
 * Mutable counter for one time range: increments add to a running count, and getMetricValue
 * snapshots that count as a CounterMetricValue.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.TimeRange;

public class MutableCounterMetricValue implements MutableMetricValue {

	private final TimeRange range;
	private double count;
	
	public MutableCounterMetricValue(TimeRange range) {
		this.range = range;
		count = 0;
	}
	
	public TimeRange getRange() {
		return range;
	}

	public void increment(double v) {
		count += v;
	}

	/**
	 * Equality and hash code use only the range, not the count, so two counters for the same range
	 * compare equal whatever they have counted.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MutableCounterMetricValue that = (MutableCounterMetricValue) o;

		if (!range.equals(that.range)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return range.hashCode();
	}

	@SuppressWarnings("rawtypes")
	public MetricValue getMetricValue() {
		return new CounterMetricValue(range, count);
	}

}
