/*
 * Collects data points per metric key for one resource and time range, remembering each key's
 * point type, with the keys listed in the order they were first added.
 */
package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The points of some metrics of one resource over a time range
 */
public class MetricsBag {
    public enum PointType { COUNTER, GAUGE }

    private final ResourceKey resourceKey;
    private final TimeRange timeRange;
    private final Map<String, PointType> types = new LinkedHashMap<String, PointType>();
    private final Map<String, List<IDataPoint>> points = new LinkedHashMap<String, List<IDataPoint>>();

    public MetricsBag(ResourceKey resourceKey, TimeRange timeRange) {
        this.resourceKey = resourceKey;
        this.timeRange = timeRange;
    }

    /**
     * @param metricKey A metric key - {@code name:type=type}
     */
    public void add(String metricKey, PointType type, IDataPoint point) {
        // Adding a key again with another type replaces its type, while its earlier points stay in
        // the list.
        types.put(metricKey, type);
        // Points accumulate: adding "a" twice leaves a list of two points under "a".
        points.computeIfAbsent(metricKey, k -> new ArrayList<IDataPoint>()).add(point);
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public Collection<String> getMetricKeys() {
        return types.keySet();
    }

    public PointType getMetricType(String metricKey) {
        return types.get(metricKey);
    }

    /**
     * Gives null for a key never added, and otherwise the stored list itself rather than a copy.
     */
    public Collection<? extends IDataPoint> getPoints(String metricKey) {
        return points.get(metricKey);
    }

    @Override
    public String toString() {
        return resourceKey + "@" + timeRange + ": " + points;
    }
}
