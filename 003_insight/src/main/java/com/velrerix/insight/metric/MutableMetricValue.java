package com.velrerix.insight.metric;

/**
 * A value that collects its share of other values (see {@link MetricValue#allocateWeighted(java.util.List)})
 * over a time range.
 */
public interface MutableMetricValue {
    /**
     * @return An immutable snapshot of what was collected so far
     */
    @SuppressWarnings("rawtypes")
    MetricValue getMetricValue();
}
