package com.velrerix.insight.util;

import com.velrerix.insight.util.time.Time;

import java.util.Comparator;

/**
 * A value at a point in time.
 */
public interface IDataPoint {
	/**
	 * Orders points by their time in whole seconds.
	 */
	Comparator<IDataPoint> ASCENDING_DATE_COMPARATOR=Comparator.comparingInt(IDataPoint::getTime);

	/**
	 * @return The time stamp in whole seconds
	 */
	int getTime();

	/**
	 * Full precision. getTime truncates it to seconds, so points in the same second tie in
	 * ASCENDING_DATE_COMPARATOR.
	 */
	Time getTimeStamp();

	double getValue();
}
