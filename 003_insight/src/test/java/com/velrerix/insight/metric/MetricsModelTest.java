/*
 * Exercises the metric value model: counters that sum their points, gauges merged point by point,
 * calculators that split values across equal segments by overlap, histograms that bin gauge points
 * into the requested number of bins with optional outlier bins, and roll-up layers whose coarser
 * levels cover the finer ones. Each test builds its values over second-based ranges through the
 * two helpers and checks counts, means, ranges and bin layouts.
 */
package com.velrerix.insight.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.histogram.Bin;
import com.velrerix.insight.histogram.Histogram;
import com.velrerix.insight.histogram.HistogramFactory;
import com.velrerix.insight.histogram.MonotonicHistogramDefinition;
import com.velrerix.insight.metric.calculator.AverageGaugeMetricCalculator;
import com.velrerix.insight.metric.calculator.SumCounterMetricCalculator;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MetricsModelTest {
    /**
     * The tests treat the result as half-open, so [0,30) and [30,60) meet at second 30 without
     * overlapping.
     */
    private static TimeRange seconds(long start, long end) {
        return TimeRange.between(Time.inSeconds(start), Time.inSeconds(end));
    }

    /**
     * Each value becomes one point, so gauge(r, 1, 3) holds the two points 1 and 3.
     */
    private static GaugeMetricValue gauge(TimeRange range, double... values) {
        GaugeMetricValueBuilder builder = new GaugeMetricValueBuilder(range);
        for (double v : values) {
            builder.addPoint(v);
        }
        return builder.build();
    }

    @Test
    public void buildsAndAggregatesCounterAndGaugeValues() {
        // Points on a counter add up, so 2 + 3 gives a count of 5.
        CounterMetricValue counter = new CounterMetricValueBuilder(seconds(0, 10)).addPoint(2).addPoint(3).build();
        assertEquals(5.0, counter.getCount(), 0.0);
        // Aggregating over [0,20) sums the parts' counts: 5 + 2 = 7.
        assertEquals(7.0, CounterMetricValueFactory.INSTANCE.aggregateValues(seconds(0, 20),
                Arrays.asList(counter, new CounterMetricValue(seconds(10, 20), 2))).getCount(), 0.0);

        // The merged gauge keeps all three points 1, 3 and 8, so n is 3, the mean is (1+3+8)/3 =
        // 4, min is 1, max is 8, and its histogram counts 3.
        GaugeMetricValue g = GaugeMetricValueFactory.INSTANCE.aggregateValues(seconds(0, 20),
                Arrays.asList(gauge(seconds(0, 10), 1, 3), gauge(seconds(10, 20), 8)));
        assertEquals(3, g.getN());
        assertEquals(4.0, g.getMean(), 1e-9);
        assertEquals(1.0, g.getMin(), 0.0);
        assertEquals(8.0, g.getMax(), 0.0);
        assertEquals(3, g.getHistogram().getTotalCount());
        // The average calculator must agree with the factory's aggregate on the point count for
        // the same inputs.
        assertEquals(g.getN(), AverageGaugeMetricCalculator.INSTANCE.calculateFromValues(seconds(0, 20),
                Arrays.asList(gauge(seconds(0, 10), 1, 3), gauge(seconds(10, 20), 8))).getN());
    }

    @Test
    public void calculatorsAllocateValuesAcrossSegmentsByOverlap() {
        SumCounterMetricCalculator calc = SumCounterMetricCalculator.INSTANCE;
        // 12 over [0,30) and 6 over [30,60): the middle segment [20,40) takes a third of each
        List<CounterMetricValue> res = calc.allocate(Arrays.asList(new CounterMetricValue(seconds(0, 30), 12),
                new CounterMetricValue(seconds(30, 60), 6)), seconds(0, 60), 3);
        // Each of the three segments spans 20 s, so the first takes two thirds of 12 = 8, the
        // middle 12/3 + 6/3 = 6, and the last two thirds of 6 = 4.
        assertEquals(3, res.size());
        assertEquals(8.0, res.get(0).getCount(), 1e-9);
        assertEquals(6.0, res.get(1).getCount(), 1e-9);
        assertEquals(4.0, res.get(2).getCount(), 1e-9);
        assertEquals(seconds(20, 40), res.get(1).getRange());
        // Calculating a single value over the whole range sums both inputs: 12 + 6 = 18.
        assertEquals(18.0, calc.calculateFromValues(seconds(0, 60), Arrays.asList(new CounterMetricValue(seconds(0, 30), 12),
                new CounterMetricValue(seconds(30, 60), 6))).getCount(), 1e-9);

        // a gap stays a gap when allocating sparsely
        List<CounterMetricValue> sparse = calc.allocateSparsely(Arrays.asList(new CounterMetricValue(seconds(0, 10), 1),
                new CounterMetricValue(seconds(30, 40), 1)), Granularity.inSeconds(10));
        // The first two results are the filled slots [0,10) and [30,40), with no zero value for
        // [10,20) between them.
        assertEquals(Arrays.asList(seconds(0, 10), seconds(30, 40)), Arrays.asList(sparse.get(0).getRange(), sparse.get(1).getRange()));

        // Splitting one gauge of 5 and 7 over [0,20) into two segments keeps the original points'
        // mean of 6 in the second segment.
        List<GaugeMetricValue> gauges = AverageGaugeMetricCalculator.INSTANCE.allocate(Arrays.asList(gauge(seconds(0, 20), 5, 7)), seconds(0, 20), 2);
        assertEquals(2, gauges.size());
        assertEquals(6.0, gauges.get(1).getMean(), 1e-9);
    }

    @Test
    public void histogramsBinValuesAndCollapseToTheRequestedBins() {
        GaugeMetricValue g = gauge(seconds(0, 10), 0.5, 1.1, 1.1, 1.3);
        // gauge bins end at powers of 1.2: 0.5 -> [0,1], 1.1 -> [1,1.2], 1.3 -> [1.2,1.44]
        Histogram full = HistogramFactory.forValue(g).start(0).end(1.3).bins(3).build();
        List<Bin> bins = full.getBins();
        assertEquals(3, bins.size());
        assertEquals(Arrays.asList(1L, 2L, 1L), Arrays.asList(bins.get(0).getCount(), bins.get(1).getCount(), bins.get(2).getCount()));
        assertEquals(1.2, bins.get(1).getEnd(), 1e-9);

        // unit bins from 0 to 4, with outliers on both sides taking one bin each
        GaugeMetricValue spread = gauge(seconds(0, 10), 0.5, 1.5, 2.5, 3.5, 9);
        // Four bins are asked for in all, so once one low and one high outlier bin are taken, the
        // points from 1 upward get two.
        Histogram h = HistogramFactory.forValue(spread).definition(MonotonicHistogramDefinition.getInstance())
                .start(1).end(3).bins(4).lowOutliers().highOutliers().build();
        bins = h.getBins();
        assertEquals(4, bins.size());
        // The outlier bins stretch the histogram's own start and end to the infinities.
        assertEquals(Double.NEGATIVE_INFINITY, h.getStart(), 0.0);
        assertEquals(Double.POSITIVE_INFINITY, h.getEnd(), 0.0);
        // [1,4) holds three unit bins, collapsed into two: [1,2) and [2,4)
        assertEquals("[[-Infinity,1.0): 1, [1.0,2.0): 1, [2.0,4.0): 2, [4.0,Infinity): 1]", bins.toString());
    }

    @Test
    public void rollUpLayersNestAndCoverTheirChildren() {
        RollUpStructureBuilder builder = new RollUpStructureBuilder();
        // Only the 15-second layer gets an end, 10 minutes after its base; coarser layers reach
        // further back: 30 minutes, 60 minutes, then 2 hours.
        builder.add(Granularity.inSeconds(15), Time.inMinutes(-30), Time.inMinutes(10));
        builder.add(Granularity.inSeconds(30), Time.inMinutes(-60));
        builder.add(Granularity.inMinutes(1), Time.inHours(-2));
        RollUpStructure structure = builder.build();
        assertEquals(3, structure.getLayers().size());
        Time now = Time.inDays(100);
        TimeRange fine = structure.getLayer(Granularity.inSeconds(15)).getTotalRange(now);
        // The 15-second layer's total range must lie within, or align with, the 1-minute layer's
        // range at the same instant.
        assertTrue(structure.getLayer(Granularity.inMinutes(1)).getTotalRange(now).containsOrAlignsWith(fine));
    }
}
