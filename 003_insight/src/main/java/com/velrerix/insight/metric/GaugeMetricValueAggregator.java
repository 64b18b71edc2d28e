/*
 * Merges several gauge values into one covering the given range. The result takes the minimum of
 * the minimums and the maximum of the maximums, and sums the counts, totals and squared sums. Each
 * value's histogram is folded into one sparse histogram.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.histogram.HistogramAccumulator;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;

import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.stat.descriptive.rank.Min;
import org.apache.commons.math.stat.descriptive.summary.Sum;

public class GaugeMetricValueAggregator {
    
    public GaugeMetricValue fromValues(TimeRange range, Collection<GaugeMetricValue> values) {
        
        // An empty collection yields the plain empty value for the range rather than running the
        // accumulators over nothing.
        if (values.isEmpty()) {
            return new GaugeMetricValue(range);
        }
        
        HistogramAccumulator accum = makeHistoAccumulator();
        Min min = new Min();
        Max max = new Max();
        Sum total = new Sum();
        // Counts are summed as doubles and cast back to long at the end; counts 3 and 4 give 7.0,
        // stored as 7.
        Sum n = new Sum();
        Sum sumOfSquares = new Sum();
        
        for (GaugeMetricValue v : values) {
            min.increment(v.getMin());
            max.increment(v.getMax());
            n.increment(v.getN());
            total.increment(v.getSum());
            sumOfSquares.increment(v.getSumOfSquares());
            accum.add(v.getHistogram());
        }
        
        return new GaugeMetricValue(
                range,
                min.getResult(),
                max.getResult(),
                (long)n.getResult(),
                total.getResult(),
                sumOfSquares.getResult(),
                accum.getSparseHistogram());
    }
    
    /**
     * Uses the same gauge histogram definition as MutableGaugeMetricValue, so merged bins line up
     * with theirs.
     */
    private static HistogramAccumulator makeHistoAccumulator() {
        return new HistogramAccumulator(InsightGaugeHistogramDefinition.INSTANCE);
    }
    
}
