package com.velrerix.insight.metric;

import com.velrerix.insight.util.IDataPoint;

/**
 * Accumulates data points into a metric value.
 */
public interface MetricValueBuilder<V> {
    /**
     * Returns a builder, so points can be added in a chain before build().
     */
    MetricValueBuilder<V> addPoint(IDataPoint point);

    V build();
}
