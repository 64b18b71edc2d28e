/*
 * Immutable holder for a metric's 99th percentile, mean and standard deviation, set once in the
 * constructor; toString renders them as, for example, 99%=12.0;mean=4.5;stdDev=2.1.
 */
package com.velrerix.insight.repo.metric.impl;

public class DynamicMetricSummary {

	private final double percentile99;

	private final double mean;

	private final double stdDev;

	public DynamicMetricSummary(double percent99, double meanValue, double standardDeviation) {
		percentile99 = percent99;
		mean = meanValue;
		stdDev = standardDeviation;
	}

	public double getPercentile99() {
		return percentile99;
	}

	public double getMean() {
		return mean;
	}

	public double getStdDev() {
		return stdDev;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("99%=").append(getPercentile99())
				.append(";").append("mean=").append(getMean())
				.append(";").append("stdDev=").append(getStdDev());
		return sb.toString();
	}
}
