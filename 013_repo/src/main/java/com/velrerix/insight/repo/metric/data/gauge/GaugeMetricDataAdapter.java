/*
 * Reads and summarizes gauge values for one resource at one cube address. Each rolled-up value
 * holds a sparse histogram plus a mean and a standard deviation. Range queries first fetch the
 * rollup for the range, then read its histogram against one shared bin definition: a percentile
 * maps to the start of the first bin past it. The 95th percentile is the figure used as the
 * representative value and in summaries. Boxes carry the sample count and the mean.
 */
package com.velrerix.insight.repo.metric.data.gauge;

import com.velrerix.insight.histogram.HistogramDefinition;
import com.velrerix.insight.histogram.HistogramFactory;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeManager;
import com.velrerix.insight.repo.metric.data.chronur.MetricDataAdapter;
import com.velrerix.insight.repo.metric.impl.DynamicMetricSummary;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.time.TimeRange;

/**
 * Adapter for dealing with Gauge metric data
 *
 */
public class GaugeMetricDataAdapter extends MetricDataAdapter<GaugeMetricValue> {
    private static final HistogramDefinition INSIGHT_HISTO = InsightGaugeHistogramDefinition.getInstance();
    /**
     * Percentile used by getValueRepresenting and getSummary.
     */
    private static final int REPRESENTATIVE_PERCENTILE = 95;

    protected GaugeMetricDataAdapter() {
        super();
    }

    public GaugeMetricDataAdapter(InsightCCubeManager ccubeMan, ResourceKey rKey, InsightCAddress addr, boolean readOnly) {
        super(MetricDataType.GAUGE, ccubeMan, addr, rKey, readOnly);
    }

    /**
     * The factory starts from the range's rollup and is set to the same shared definition that
     * getValueAtPercentile reads bins with.
     */
    public HistogramFactory getHistogramFactory (TimeRange range) {
        final GaugeMetricValue value = getRollupValue(range);
        return HistogramFactory.forValue(value).definition(INSIGHT_HISTO);
    }

    @Override
    public double getValueRepresenting(final TimeRange range) {
        return getValueAtPercentile(range, REPRESENTATIVE_PERCENTILE);
    }

    public double getValueAtPercentile(final TimeRange range, int p ) {
        final GaugeMetricValue value = getRollupValue(range);
        return getValueAtPercentile(value, p);
    }

    public double getValueAtPercentile (GaugeMetricValue value, int p) {
        final SparseHistogram histo = value.getHistogram();
        int binNo = histo.getBinAfterPercentile(p);
        if (binNo == -1) { //no bin found -> return NaN
            return Double.NaN;
        }
        // Bin numbers from the value's histogram are looked up in INSIGHT_HISTO, so the result is
        // the start of that bin, a lower bound for the values in it.
        return INSIGHT_HISTO.getBinDefinition(binNo).getStart();
    }

    public DynamicMetricSummary getSummary(TimeRange range) {
        final GaugeMetricValue value = getRollupValue(range);
        // The rollup is fetched once and reused for the percentile, mean and standard deviation,
        // instead of calling the range overload, which would fetch it again.
        return new DynamicMetricSummary(getValueAtPercentile(value, REPRESENTATIVE_PERCENTILE), value.getMean(), value.getStdDev());
    }

    @Override
    protected Box createBoxForValue(GaugeMetricValue value) {
        return new Box(value.getN(), value.getMean(), value.getRange());
    }
}
