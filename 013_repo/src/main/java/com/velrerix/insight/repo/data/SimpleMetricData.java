/*
 * Holds the data points of one metric in a DataPointSeries and reduces the points inside a time
 * range to their arithmetic mean. Reads and clear synchronize on LOCK, and clear swaps in a new
 * empty series instead of emptying the old one. Box plots are not offered by this type.
 */
package com.velrerix.insight.repo.data;

import com.velrerix.insight.metric.DataPointSeries;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.boxplot.BoxPlot;
import com.velrerix.insight.util.time.TimeRange;

import java.util.List;

import org.apache.commons.math.stat.descriptive.moment.Mean;

/**
 * Stores a list of {@link DataPoint}s, and can return a simple value
 * represented by them (the mean of the points in a range).
 */
public class SimpleMetricData implements MetricData {
	private Object LOCK = new Object();
	private DataPointSeries<DataPoint> points = new DataPointSeries<DataPoint>();
	
	public SimpleMetricData() {
		super();
	}

	public List<DataPoint> getPoints(TimeRange range) {
		synchronized(LOCK) {
			return points.getPoints(range);
		}
	}

	public void addPoint(DataPoint pt) {
		points.addPoint(pt);
	}

	/**
	 * Feeds each point in the range into a Commons Math Mean. For example, values 2, 4 and 9 give
	 * 5.0, and a range with no points gives NaN.
	 */
	public double getValueRepresenting(TimeRange range) {
		Mean mean = new Mean();
		for (DataPoint pt : getPoints(range)) {
			mean.increment(pt.getValue());
		}

		return mean.getResult();
	}


	public void clear() {
		synchronized (LOCK) {
			points = new DataPointSeries<DataPoint>();
		}
	}


	@Override
	public MetricDataType getType() {
		return MetricDataType.SIMPLE;
	}


	/**
	 * Always throws, so callers must not request box plots from SIMPLE data.
	 */
	public BoxPlot getBoxPlot(BoxPlotDefinition def) {
		throw new RuntimeException("Not supported");
	}
}
