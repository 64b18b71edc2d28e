/*
 * Collects gauge readings for one time range. Each reading goes into both a commons-math
 * SummaryStatistics and a histogram accumulator built on the gauge histogram definition, and build
 * combines the two into a GaugeMetricValue.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.histogram.HistogramAccumulator;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.TimeRange;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class GaugeMetricValueBuilder implements MetricValueBuilder<GaugeMetricValue> {
	private final HistogramAccumulator accum;
	private final SummaryStatistics stats;
	private final TimeRange valueRange;

	public GaugeMetricValueBuilder(TimeRange valueRange) {
		this(valueRange, new HistogramAccumulator(InsightGaugeHistogramDefinition.INSTANCE), new SummaryStatistics());
	}

	private GaugeMetricValueBuilder(TimeRange valueRange, HistogramAccumulator accum, SummaryStatistics stats) {
		this.accum = accum;
		this.stats = stats;
		this.valueRange = valueRange;
	}

	public GaugeMetricValueBuilder addPoint(double value) {
		stats.addValue(value);
		accum.add(value);
		return this;
	}

	public GaugeMetricValueBuilder addPoint(IDataPoint pt) {
		addPoint(pt.getValue());
		return this;
	}

	public GaugeMetricValue build() {
		// A NaN sum or sum of squares is stored as 0, matching the zeros of GaugeMetricValue's
		// range-only constructor. Min and max pass through unchanged.
		return new GaugeMetricValue(valueRange, stats.getMin(), stats.getMax(), stats.getN(), Double.isNaN(stats.getSum()) ? 0 : stats
				.getSum(), Double.isNaN(stats.getSumsq()) ? 0 : stats.getSumsq(), accum.getSparseHistogram());
	}
}
