/*
 * Builds per-granularity breakdowns of a metric value. createEmptyArray widens a range to
 * granularity boundaries and makes one empty mutable value per segment, and allocateWeighted lets
 * a value spread itself over those segments, then collects each segment's finished value.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides some supporting functionality for {@link MetricValueFactory} implementations
 */
public abstract class AbstractMetricValueFactory<T extends MetricValue> implements MetricValueFactory<T> {
    protected AbstractMetricValueFactory () {
        super();
    }

    public List<MutableMetricValue> createEmptyArray(TimeRange range, Granularity gran) {
        // Widening first makes the segments whole granularity buckets that cover the original
        // range, rather than a partial first or last bucket.
        TimeRange aligned = range.augmentToAlignOn(gran);
        List<TimeRange> segments = aligned.getSegments(gran);
        List<MutableMetricValue> res = new ArrayList<MutableMetricValue>(segments.size());
        for (TimeRange t : segments) {
            res.add(createMutableValue(t));
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public List<T> allocateWeighted(T value, Granularity gran) {
        // An empty value yields an empty list, not a list of zero-valued segments.
        if (value.isEmpty()) {
            return Collections.emptyList();
        }
        List<MutableMetricValue> targets = createEmptyArray(value.getRange(), gran);
        // The value adds its weighted share into each target, so createMutableValue must produce
        // the mutable type that this value's allocateWeighted expects.
        value.allocateWeighted(targets);
        List<T> res = new ArrayList<T>(targets.size());
        for (MutableMetricValue v : targets) {
            res.add((T) v.getMetricValue());
        }
        return res;
    }
}
