/*
 * Mutable gauge for one time range. It takes partial summaries through add and histogram bins
 * through addHistogramEntry, then snapshots both as a GaugeMetricValue.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.histogram.HistogramAccumulator;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.util.time.TimeRange;

public class MutableGaugeMetricValue implements MutableMetricValue {

	private final TimeRange range;
	/**
	 * NaN marks min and max as unset until the first add; a snapshot taken before any add keeps
	 * NaN for both.
	 */
	private double min = Double.NaN;
	private double max = Double.NaN;
	private long n = 0;
	private double sum = 0;
	private double sumOfSquares = 0;
	private HistogramAccumulator histo;
	

	public MutableGaugeMetricValue(TimeRange range) {
		this.range = range;
		histo = new HistogramAccumulator(InsightGaugeHistogramDefinition.INSTANCE);
	}
	
	public MetricValue getMetricValue() {
		return new GaugeMetricValue(range, min, max, n, sum, sumOfSquares, histo.getSparseHistogram());
	}

	public void add(double min, double max, long n, double sum, double sumOfSquares) {
		// The NaN check lets the first add set the bound outright; later adds keep the smaller, so
		// min 5 then 3 leaves 3.
		if (Double.isNaN(this.min) || min < this.min) {
            this.min = min;
        }
		if (Double.isNaN(this.max) || max > this.max) {
            this.max = max;
        }
        // Counts and sums simply accumulate: add(1,4,2,5,17) then add(2,6,1,6,36) gives n 3, sum
        // 11, sumOfSquares 53.
        this.n += n;
        this.sum += sum;
        this.sumOfSquares += sumOfSquares;
	}

	public void addHistogramEntry(int binNum, long count) {
		histo.incrementBin(binNum, count);
	}
	
	public TimeRange getRange() {
		return range;
	}

}
