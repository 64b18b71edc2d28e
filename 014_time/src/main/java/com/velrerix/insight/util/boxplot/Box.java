package com.velrerix.insight.util.boxplot;

import com.velrerix.insight.util.time.TimeRange;

/**
 * One box of a {@link BoxPlot}: the number of points over a time range and their mean.
 */
public class Box {
	/**
	 * All fields are final and set once; the range is kept as given.
	 */
	private final long numPoints;
	private final double mean;
	private final TimeRange range;

	public Box(long numPoints, double mean, TimeRange range) {
		this.numPoints = numPoints;
		this.mean = mean;
		this.range = range;
	}

	public long getNumPoints() {
		return numPoints;
	}

	public double getMean() {
		return mean;
	}

	public TimeRange getRange() {
		return range;
	}
}
