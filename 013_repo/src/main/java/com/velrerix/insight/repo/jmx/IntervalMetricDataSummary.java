/*
 * Serializable record of one metric's value over a time range, with a label and a data type. The
 * constructor turns the metric key and the data type into strings, so the object holds only
 * strings, a TimeRange and a double. Getters and toString read these fields back.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;

public class IntervalMetricDataSummary implements Serializable {
    private static final long serialVersionUID = -3734473597664022680L;
    private String metric;
    private TimeRange range;
    private double value;
    private String label;
    private String metricDataType; 

    public IntervalMetricDataSummary(
            MetricKey metric,
            TimeRange range,
            double value,
            String label,
            MetricDataType type) {
        super();
        // Both metric and type are dereferenced, so a null for either throws NullPointerException
        // during construction.
        this.metric = metric.getKey();
        this.range = range;
        this.value = value;
        this.label = label;
        this.metricDataType = type.name();
    }

    public String getMetric() {
        return metric;
    }

    public TimeRange getRange() {
        return range;
    }

    public double getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getMetricDataType() {
        return metricDataType;
    }

    @Override
    public String toString() {
        return metric + " " + range + " value=" + value + " label=" + label + " type=" + metricDataType;
    }

}
