package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;
import java.util.Collection;

/**
 * The metric points that an agent collected for one resource over a time range. Built by
 * the JSON codec from its fields.
 */
public class CollectedResourceMetricPoints implements Serializable {
    private static final long serialVersionUID = 7406012253165410874L;

    /**
     * There are no setters or constructor, so the fields stay null unless the codec fills them.
     */
    private ResourceKey resourceKey;
    private TimeRange timeRange;
    private Collection<CollectedMetricDataPoint> dataPoints;

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    /**
     * Returns the held collection itself, which may be null if the codec set none.
     */
    public Collection<CollectedMetricDataPoint> getDataPoints() {
        return dataPoints;
    }
}
