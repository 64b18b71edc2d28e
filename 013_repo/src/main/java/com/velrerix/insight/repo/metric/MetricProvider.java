package com.velrerix.insight.repo.metric;

import com.velrerix.insight.metric.MetricKey;

/**
 * Interface for the ability to get a metric.
 */
public interface MetricProvider {
    /**
     * Returns the metric described by a key.
     */
    Metric getMetric(MetricKey key);
}
