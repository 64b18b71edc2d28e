package com.velrerix.insight.metric;

import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;
import java.util.List;

/**
 * Turns data points into metric values and spreads values over time segments, e.g. by summing
 * counters or averaging gauges.
 */
public interface MetricCalculator<T> {
    /**
     * @return One value over the given range, calculated from the values that overlap it
     */
    T calculateFromValues(TimeRange time, Collection<T> values);

    /**
     * @return One value per segment of the given granularity that the points fall in
     */
    List<T> calculateSegmentedPoints(Collection<IDataPoint> points, Granularity gran);

    /**
     * Same as {@link #calculateSegmentedPoints(Collection, Granularity)} for points that are
     * already sorted by ascending time
     */
    List<T> calculateSortedSegmentedPoints(List<IDataPoint> sortedPoints, Granularity gran);

    /**
     * @return The values spread over {@code numSegments} equal segments of the total range
     */
    List<T> allocate(Collection<T> values, TimeRange totalRange, int numSegments);

    /**
     * @return The values spread over segments of the given granularity - only those that any value
     * overlaps
     */
    List<T> allocateSparsely(Collection<T> values, Granularity gran);
}
