/*
 * Creates counter values for the shared factory logic: zero-count values, mutable counters used as
 * allocation targets, and merged counters. The shared INSTANCE holds no state.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;

/**
 * <P>Simplistic {@link MetricValueFactory} for {@link CounterMetricValue}s</P>
 */
public class CounterMetricValueFactory extends AbstractMetricValueFactory<CounterMetricValue> {

    public static final CounterMetricValueFactory INSTANCE = new CounterMetricValueFactory();

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValueFactory#createEmptyValue(com.velrerix.insight.util.time.TimeRange)
     */
    public CounterMetricValue createEmptyValue(TimeRange range) {
        return new CounterMetricValue(range, 0.0);
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValueFactory#createMutableValue(com.velrerix.insight.util.time.TimeRange)
     */
    public MutableCounterMetricValue createMutableValue(TimeRange range) {
        return new MutableCounterMetricValue(range);
    }

    /*
     * (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValueFactory#aggregateValues(com.velrerix.insight.util.time.TimeRange, java.util.Collection)
     */
    @Override
    public CounterMetricValue aggregateValues(TimeRange range, Collection<CounterMetricValue> values) {
    	// The result takes the caller's range; the inputs' own ranges are ignored. Counts 2 and 3
    	// give 5, and an empty collection gives 0.0.
    	double total = 0.0;
    	for (CounterMetricValue value : values) {
    		total += value.getCount();
    	}
    	return new CounterMetricValue(range, total);
    }
}
