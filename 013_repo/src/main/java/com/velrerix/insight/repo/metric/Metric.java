package com.velrerix.insight.repo.metric;

import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.metric.MetricKey;

/**
 * Meta data of a metric: its key, and the data type named by the key's type part (e.g.
 * "invocationCount:type=counter" is a COUNTER), which also gives its calculator.
 */
public class Metric {
    private final MetricKey key;
    private final MetricDataType type;

    public Metric(MetricKey metricKey) {
        this.key = metricKey;
        // The data type is looked up once from the key's type part. getType and getCalculator
        // reuse it.
        this.type = MetricDataType.get(metricKey.getType());
    }

    public MetricKey getKey() {
        return key;
    }

    public MetricDataType getType() {
        return type;
    }

    public MetricCalculator getCalculator() {
        return type.getCalculator();
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
