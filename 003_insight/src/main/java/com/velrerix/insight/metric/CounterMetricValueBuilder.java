/*
 * Accumulates a running sum for one fixed time range and turns it into a CounterMetricValue. The
 * total starts at zero, and each added point, given raw or as a data point's value, is summed into
 * it.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.TimeRange;

public class CounterMetricValueBuilder implements MetricValueBuilder<CounterMetricValue> {
    private final TimeRange valueRange;
    private double count;
    
    public CounterMetricValueBuilder(TimeRange range) {
        this(range, 0.0);
    }

    private CounterMetricValueBuilder(TimeRange range, double numCount) {
        valueRange = range;
        count = numCount;
    }

    public CounterMetricValueBuilder addPoint(double value) {
        count += value;
        return this;
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.metric.MetricValueBuilder#addPoint(com.velrerix.insight.util.IDataPoint)
     */
    public CounterMetricValueBuilder addPoint(IDataPoint pt) {
        addPoint(pt.getValue());
        return this;
    }

    /**
     * Each call snapshots the current sum, so later addPoint calls don't change values already
     * built.
     */
    public CounterMetricValue build() {
        return new CounterMetricValue(valueRange, count);
    }
}
