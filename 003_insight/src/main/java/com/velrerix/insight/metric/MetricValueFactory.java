package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;

/**
 * Makes the values of one kind of metric.
 */
public interface MetricValueFactory<T extends MetricValue> {
    /**
     * A value over the range with nothing collected yet.
     */
    T createEmptyValue(TimeRange range);

    /**
     * @return One value over the given range that merges the given values
     */
    T aggregateValues(TimeRange range, Collection<T> values);

    /**
     * The returned value collects over the range; getMetricValue snapshots it.
     */
    MutableMetricValue createMutableValue(TimeRange range);
}
