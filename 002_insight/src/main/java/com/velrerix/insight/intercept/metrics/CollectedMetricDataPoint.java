package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.util.DataPoint;

import java.io.Serializable;

/**
 * A point of a metric that an agent collected. Built by the JSON codec from its fields.
 */
public class CollectedMetricDataPoint implements Serializable {
    private static final long serialVersionUID = -2286604587417146209L;

    /**
     * There are no setters or constructor, so the fields stay null unless the codec fills them.
     */
    private String metricKey;
    private MetricsBag.PointType pointType;
    private DataPoint pointValue;

    public String getMetricKey() {
        return metricKey;
    }

    public MetricsBag.PointType getPointType() {
        return pointType;
    }

    public DataPoint getPointValue() {
        return pointValue;
    }
}
