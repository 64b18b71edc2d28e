/*
 * Builds GaugeMetricValue objects for tests, each spanning a one-nanosecond TimeRange.
 * makeGaugeVal folds all given points into a single value anchored at startTime, while the
 * makeGaugeVals overloads return one value per input, timed either by the point's own timestamp or
 * by a seconds offset from now.
 */
package com.velrerix.insight.test;

import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.GaugeMetricValueBuilder;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GaugeMetricValueUtil {
	public static GaugeMetricValue makeGaugeVal(final Time startTime, final DataPoint... pt) {
		return makeGaugeVal(startTime, Arrays.asList(pt));
	}
	
	public static GaugeMetricValue makeGaugeVal(final Time startTime, final List<DataPoint> points) {
		// Point timestamps are ignored here; every value is added to the same range starting at
		// startTime.
		TimeRange range = TimeRange.between(startTime, startTime.plus(Time.inNanos(1)));
		GaugeMetricValueBuilder builder = new GaugeMetricValueBuilder(range);
		for (DataPoint point : points) {
			builder.addPoint(point.getValue());
		}
		return builder.build();
	}

	public static List<GaugeMetricValue> makeGaugeVals(final DataPoint... vals) {
		List<GaugeMetricValue> res = new ArrayList<GaugeMetricValue>();
		for(DataPoint pt : vals) {
			// each gauge value covers a single nanosecond starting at the point's time
			Time ptTime = pt.getTimeStamp();
			TimeRange range = TimeRange.between(ptTime, ptTime.plus(Time.inNanos(1)));
			res.add(new GaugeMetricValueBuilder(range).addPoint(pt.getValue()).build());
		}
		return res;
	}
	
	public static List<GaugeMetricValue> makeGaugeVals(final Time now, final long... vals) {
		// Input is read as (offset, value) pairs, so an odd count is rejected; for example {5, 42}
		// yields one gauge at now plus 5 seconds holding 42.
		if (vals.length % 2 != 0) {
			throw new IllegalArgumentException("vals.length % 2 must be == 0");
		}
		List<GaugeMetricValue> res = new ArrayList<GaugeMetricValue>();
		for(int i = 0; i < vals.length; i+=2) {
			Time time = now.plus(Time.inSeconds((int)vals[i]));
			// pairs of (seconds offset, value); each gauge value covers a single nanosecond
			TimeRange range = TimeRange.between(time, time.plus(Time.inNanos(1)));
			res.add(new GaugeMetricValueBuilder(range).addPoint(vals[i+1]).build());
		}
		return res;
	}
}
