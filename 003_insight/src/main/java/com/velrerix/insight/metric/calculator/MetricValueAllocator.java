package com.velrerix.insight.metric.calculator;

import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;
import java.util.List;

/**
 * A helper for metric calculators to allocate values into counter
 * buckets in different modes, depending on the length of the target counter
 * ranges and/or the number of target counter ranges.
 * @param <T> the specific type of metric
 */
public interface MetricValueAllocator<T extends MetricValue> {
    /**
     * Allocates the metrics as evenly as possible into numSegments buckets.
     * @param values the values to allocate to numSegments equal-sized
     * buckets.
     * @param totalRange the total range over which the buckets should be
     * defined.
     * @param numSegments the number of segments into which to allocate the
     * metrics.
     * @return a list of contiguous metric values, with new ranges with the
     * given weighting according to the allocation to each segment.
     */
    public List<T> allocate(Collection<T> values, TimeRange totalRange,
            int numSegments);

    /**
     * Allocates the metrics into the given granularity
     * and leaves gaps when there are gaps in the metric values, e.g., [1-2,
     * 4-5] will produce no output for "3".
     * @param values the values to allocate into the given granularity. The
     * values ranges do not have to formatted as multiples of the granularity
     * @param gran the granularity into which to assign the values
     * @return a list of metric values that only approximately correspond to the
     * given values, but allocated as such into the given granularity
     */
    public List<T> allocateSparsely(Collection<T> values, Granularity gran);
}
