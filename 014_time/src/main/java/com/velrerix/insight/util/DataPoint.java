package com.velrerix.insight.util;

import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;

/**
 * Fields are plain and non-final, and there is a no-argument constructor, so the reflective and
 * JSON encoders can rebuild instances.
 */
public class DataPoint implements IDataPoint, Serializable {
	private static final long serialVersionUID = 1L;

	private long timeNanos;
	private double value;

	/**
	 * Private, but still reachable by the reflective and JSON encoders.
	 */
	private DataPoint () {
		super();
	}

	public DataPoint (Time time, double pointValue) {
		timeNanos = time.getNanos();
		value = pointValue;
	}

	public static DataPoint dp (int seconds, double value) {
		return new DataPoint(Time.inSeconds(seconds), value);
	}

	public static DataPoint dp (Time time, double value) {
		return new DataPoint(time, value);
	}

	/**
	 * @return A point at the start of the range whose value is the range duration in milliseconds
	 */
	public static DataPoint dataPointFromRange (TimeRange range) {
		// A range from 10 s to 12.5 s gives a point at 10 s with the value 2500.
		return new DataPoint(range.getStartTime(), range.getDurationMillis());
	}

	@Override
	public int getTime () {
		// Truncated to whole seconds, so points within the same second share this time.
		return getTimeStamp().getSeconds();
	}

	@Override
	public Time getTimeStamp () {
		return Time.inNanos(timeNanos);
	}

	@Override
	public double getValue () {
		return value;
	}

	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof DataPoint)) {
			return false;
		}
		DataPoint other=(DataPoint) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
		// equals consistent with Double.hashCode.
		return (timeNanos == other.timeNanos) && (Double.compare(value, other.value) == 0);
	}

	@Override
	public int hashCode () {
		return 31 * Long.hashCode(timeNanos) + Double.hashCode(value);
	}

	@Override
	public String toString () {
		return getTimeStamp() + "=" + value;
	}
}
