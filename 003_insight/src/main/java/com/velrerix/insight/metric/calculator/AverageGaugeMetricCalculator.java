package com.velrerix.insight.metric.calculator;

import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.metric.GaugeMetricValueFactory;
import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Allocates/calculates a number of metrics.  Used to either
 * just map existing MetricValue objects to a set of contiguous GaugeMetricValue
 * cells, or, you may calculate
 * a MetricValue from a series of IDataPoint objects by aggregating them
 * into the timescale of your choice.
 */
public class AverageGaugeMetricCalculator implements MetricCalculator<GaugeMetricValue>
{
    public static final AverageGaugeMetricCalculator INSTANCE = new AverageGaugeMetricCalculator();
    private final GaugeMetricValueFactory factory;
    private final MetricValueAllocator<GaugeMetricValue> allocator;

    public AverageGaugeMetricCalculator()
    {
        this(GaugeMetricValueFactory.INSTANCE);
    }

    AverageGaugeMetricCalculator(GaugeMetricValueFactory gaugeMetricFactory)
    {
        this(gaugeMetricFactory, new WeightedMetricValueAllocator<GaugeMetricValue>(gaugeMetricFactory));
    }

    AverageGaugeMetricCalculator(GaugeMetricValueFactory gaugeMetricFactory, MetricValueAllocator<GaugeMetricValue> alloc)
    {
        factory = gaugeMetricFactory;
        allocator = alloc;
    }

    /**
     * Aggregate the values into a new MetricValue over the given time range
     * using the gauge value factory.
     */
    @Override
    public GaugeMetricValue calculateFromValues(TimeRange range,
                Collection<GaugeMetricValue> values)
    {
        return factory.aggregateValues(range, values);
    }

    /**
     * Sorts the points by ascending time stamp and aggregates them into
     * consecutive cells of the given granularity.
     */
    @Override
    public List<GaugeMetricValue> calculateSegmentedPoints(Collection<IDataPoint> points, Granularity gran)
    {
        // The input is copied before sorting, so the caller's collection keeps its order.
        List<IDataPoint> sortedPoints = new ArrayList<IDataPoint>(points);
        Collections.sort(sortedPoints, IDataPoint.ASCENDING_DATE_COMPARATOR);
        return calculateSortedSegmentedPoints(sortedPoints, gran);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GaugeMetricValue> calculateSortedSegmentedPoints(List<IDataPoint> sortedPoints, Granularity gran)
    {
        List<GaugeMetricValue> metrics = new ArrayList<GaugeMetricValue>();
        // An empty input fails here with an exception rather than returning an empty list.
        IDataPoint startPt = sortedPoints.get(0);
        // Cells are aligned to the granularity, not to the first point, e.g. a point at 125 with
        // granularity 60 opens cell [120,180).
        long startTime = startPt.getTimeStamp().alignDownToGranularity(gran)
                .getNanos();
        long endTime = startTime + gran.getNanos();
        GaugeMetricValueBuilder builder = new GaugeMetricValueBuilder(
                TimeRange.nanoTimeRange(startTime, endTime));
        for (IDataPoint pt : sortedPoints)
        {
            long ptNanos = pt.getTimeStamp().getNanos();
            if (ptNanos >= endTime)
            {
                //crossed over into the new dawn, lock in this count
                GaugeMetricValue metric = builder.build();
                metrics.add(metric);

                //gets back in synch with times
                for (; ptNanos >= endTime; endTime += gran.getNanos())
                {
                    startTime = endTime;
                }

                builder = new GaugeMetricValueBuilder(TimeRange.nanoTimeRange(
                        startTime, endTime));
            }
            builder.addPoint(pt.getValue());
        }
        //the last point is left that didn't quite get there
        metrics.add(builder.build());
        return metrics;
    }

    /**
     * Construct for a guaranteed minimum granularity, allowing
     * for time gaps in the individual values.
     * @param values the values to allocate.  They do not have to
     * neatly align in time, e.g., there may be a series like
     * [4-16, 18, 19, 24-26].
     * @param gran the finest granularity at which to do the
     * calculation.
     */
    @Override
    public List<GaugeMetricValue> allocateSparsely(
            Collection<GaugeMetricValue> values, Granularity gran)
    {
        return allocator.allocateSparsely(values, gran);
    }

    /**
     * Splits the total range into numSegments equal segments and allocates
     * the weight of each value to the segments its range overlaps.
     */
    @Override
    public List<GaugeMetricValue> allocate(Collection<GaugeMetricValue> values,
            TimeRange totalRange, int numSegments)
    {
        return allocator.allocate(values, totalRange, numSegments);
    }
}
