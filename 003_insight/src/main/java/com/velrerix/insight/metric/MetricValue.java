package com.velrerix.insight.metric;

import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.HasTimeStamp;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Comparator;
import java.util.List;

/**
 * Immutable interface for gauges, counters, etc.  Method descriptions assume this metric value represents
 * a measurement of time {@code value(start..end)}, with an exclusive 'end' time.
 * 
 * @param <M> The mutable type for this metric value.
 * 
 * @see #getRange()
 * 
 * Implementors are immutable.
 */
public interface MetricValue<M extends MutableMetricValue> extends HasTimeStamp {
	
	/**
	 * Convenience method to compare MetricValues' start times.
	 */
	public static class MetricValueStartTimeComparator implements Comparator<MetricValue> {
		/**
		 * Stateless, so one shared instance serves all callers.
		 */
		public static final MetricValueStartTimeComparator INSTANCE = new MetricValueStartTimeComparator();
		
		/**
		 * Compares with explicit tests rather than subtracting, so widely separated long start
		 * values cannot overflow the int result. Values with equal starts compare as 0 whatever
		 * their ranges' ends.
		 */
		public int compare(MetricValue o1, MetricValue o2) {
			long o1Start = o1.getRange().getStart();
			long o2Start = o2.getRange().getStart();
			
			if (o1Start < o2Start) {
				return -1;
			}
			else if (o1Start > o2Start) {
				return 1;
			}
			else {
				return 0;
			}			
		}
	}

	/**
	 * @return A {@link IDataPoint} representing this metric value in a chartable way (this is an {@code id/value} pair, 
	 * where the {@code value} is a single value like the mean rather than an entire histogram).
	 */
	public IDataPoint getDataPoint();
	
	/**
	 * @return Any {@link Time} that falls within this metric's start and end time.  There is no restriction on whether this method returns
	 * the metric's start time, end time, or some time in between.
	 */
	public Time getTimeStamp();
	
	/**
	 * @return The {@link Time} range covered by this metric cell 
	 */
	public TimeRange getRange();
	
	
	/**
	 * Propagates this value's {@code value} to one or more output targets, splitting according to how much they cover this value's range.
	 * <p>
	 * Essentially, this value's 'points' are distributed according to each target's intersection with this range.
	 * 
	 * @param targets Targets modified by writing this value to them.  Targets may be non-empty prior to calling this method.
	 */
	public void allocateWeighted(List<M> targets);
	
	/**
	 * @return Whether the metricValue represents an empty value (count 0, or empty histogram) 
	 */
	public boolean isEmpty();

    
}
