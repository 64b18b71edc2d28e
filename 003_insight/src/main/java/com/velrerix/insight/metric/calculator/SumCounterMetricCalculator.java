package com.velrerix.insight.metric.calculator;

import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.CounterMetricValueFactory;
import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.metric.MetricValueFactory;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Allocates/calculates a number of metrics.  Used to either
 * just map existing MetricValue objects to a set of contiguous CounterMetricValue
 * cells, with respective sums of the given cells, or, you may calculate
 * a MetricValue from a series of IDataPoint objects by aggregating them
 * into the timescale of your choice.
 */
public class SumCounterMetricCalculator implements MetricCalculator<CounterMetricValue> {
    public static final SumCounterMetricCalculator INSTANCE = new SumCounterMetricCalculator();
    private final MetricValueFactory<CounterMetricValue> factory;
    private final MetricValueAllocator<CounterMetricValue> allocator;

    public SumCounterMetricCalculator() {
        this(CounterMetricValueFactory.INSTANCE);
    }

    public SumCounterMetricCalculator(
            MetricValueFactory<CounterMetricValue> metricValueFactory) {
        factory = metricValueFactory;
        allocator = new WeightedMetricValueAllocator<CounterMetricValue>(
                metricValueFactory);
    }

    public MetricValueFactory<CounterMetricValue> getMetricValueFactory() {
        return factory;
    }

    /**
     * Allocates the values, weighted by their overlap, into a single value
     * over the given time range.
     */
    @Override
    public CounterMetricValue calculateFromValues(TimeRange time,
            Collection<CounterMetricValue> values) {
        // Allocating into one segment over the whole range folds all overlapping weight into a
        // single counter.
        List<CounterMetricValue> res = allocate(values, time, 1);
        if (res.size() != 1)
            throw new IllegalStateException("Expected a single value");
        return res.get(0);
    }

    /**
     * Sorts the points by ascending time stamp and sums them into
     * consecutive cells of the given granularity.
     */
    @Override
    public List<CounterMetricValue> calculateSegmentedPoints(
            Collection<IDataPoint> points, Granularity gran) {
        List<IDataPoint> sortedPoints = new ArrayList<IDataPoint>(points);
        Collections.sort(sortedPoints, IDataPoint.ASCENDING_DATE_COMPARATOR);
        return calculateSortedSegmentedPoints(sortedPoints, gran);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CounterMetricValue> calculateSortedSegmentedPoints(
            List<IDataPoint> sortedPoints, Granularity gran) {
        List<CounterMetricValue> metrics = new ArrayList<CounterMetricValue>();
        // An empty input fails here with an exception rather than returning an empty list.
        IDataPoint startPt = sortedPoints.get(0);
        long startTime = startPt.getTimeStamp().alignDownToGranularity(gran)
                .getNanos();
        long endTime = startTime + gran.getNanos();
        // The count is the sum of point values, not the number of points.
        long count = 0;
        for (IDataPoint pt : sortedPoints) {
            long ptNanos = pt.getTimeStamp().getNanos();
            if (ptNanos >= endTime) {
                // crossed over into the new dawn, lock in this count
                CounterMetricValue metric = new CounterMetricValue(
                        TimeRange.nanoTimeRange(startTime, endTime), count);
                metrics.add(metric);

                // gets back in synch with times
                for (; ptNanos >= endTime; endTime += gran.getNanos()) {
                    startTime = endTime;
                }

                // Reset before adding the current point, which belongs to the newly opened cell.
                count = 0;
            }
            count += pt.getValue();
        }
        // the last point is left that didn't quite get there
        metrics.add(new CounterMetricValue(TimeRange.nanoTimeRange(startTime,
                endTime), count));
        return metrics;
    }

    /**
     * Splits the total range into numSegments equal segments and allocates
     * the weight of each value to the segments its range overlaps.
     */
    @Override
    public List<CounterMetricValue> allocate(
            Collection<CounterMetricValue> values, TimeRange totalRange,
            int numSegments) {
        return allocator.allocate(values, totalRange, numSegments);
    }

    @Override
    public List<CounterMetricValue> allocateSparsely(
            Collection<CounterMetricValue> values, Granularity gran) {
        return allocator.allocateSparsely(values, gran);
    }

}
