package com.velrerix.insight.util.time;

/**
 * A requested range ("in") with the wider range ("out") that may be used to answer it.
 */
public class FuzzyTimeRange {
	private final TimeRange in;
	private final TimeRange out;

	/**
	 * Stored as given: nothing checks that out contains in.
	 */
	public FuzzyTimeRange(TimeRange in, TimeRange out) {
		this.in = in;
		this.out = out;
	}

	public TimeRange getIn() {
		return in;
	}

	public TimeRange getOut() {
		return out;
	}
}
