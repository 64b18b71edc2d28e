/*
 * Identifies a time bucket by granularity and start, refusing starts not aligned on the
 * granularity; equality and hash use those two values, and getKey returns a string built from
 * their nanosecond counts.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

public class TimeMemberKey implements CMemberKey {
	private final Granularity gran;
	private final Time start;
	private final String key;

	public TimeMemberKey(Granularity granularity, Time startTime) {
		this.gran = granularity;
		this.start = startTime;
		// Fields are set before this check, but a throw here leaves no usable instance.
		if (!startTime.alignsOnGranularity(granularity)) {
			throw new IllegalArgumentException("Start time [" + startTime + "] is not a multiple of granularity [" + granularity + "]");
		}
		// E.g. granularity 60 s and start 120 s give "60000000000-120000000000".
		this.key = granularity.getNanos() + "-" + startTime.getNanos();
	}

	public Granularity getGranularity() {
		return gran;
	}
	
	public Time getStart() {
		return start;
	}
	
	public TimeRange getRange() {
		return TimeRange.between(start, start.plus(gran));
	}
	
	@Override
	public String toString() {
		// Printed in seconds as start[granularity], e.g. "120[60]".
		return start.getSeconds() + "[" + gran.getSeconds() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + gran.hashCode();
		result = prime * result + start.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeMemberKey other = (TimeMemberKey) obj;
		return start.equals(other.start) && gran.equals(other.gran);
	}

	@Override
	public String getKey() {
		return key;
	}

}
