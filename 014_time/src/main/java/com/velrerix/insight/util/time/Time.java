/*
 * Wraps one long count of nanoseconds that serves as either an instant or a duration. It offers
 * factories from larger units, arithmetic that returns new objects, and alignment on a
 * Granularity. Granularity extends this class, so the same alignment and comparison code handles
 * both. An instance never changes after it is built, and equality, hashing and ordering all rest
 * on the nanosecond count alone.
 */
package com.velrerix.insight.util.time;

import java.io.Serializable;
import java.util.Date;

/**
 * An instant (nanoseconds since the epoch) or a span of time, in nanoseconds.
 */
public class Time implements Comparable<Time>, Serializable {
	private static final long serialVersionUID = 1L;

	private final long nanos;

	private Time() {
		this(0L);	// for JSON readers that set the field
	}

	protected Time(long nanos) {
		this.nanos = nanos;
	}

	public Time(Date date) {
		this(TimeUtil.millisToNanos(date.getTime()));
	}

	public static Time inNanos(long nanos) {
		return new Time(nanos);
	}

	public static Time inMillis(long millis) {
		return inNanos(TimeUtil.millisToNanos(millis));
	}

	public static Time inSeconds(long seconds) {
		return inMillis(seconds * 1000L);
	}

	public static Time inMinutes(long minutes) {
		return inSeconds(minutes * 60L);
	}

	public static Time inHours(long hours) {
		return inMinutes(hours * 60L);
	}

	public static Time inDays(long days) {
		return inHours(days * 24L);
	}

	public long getNanos() {
		return nanos;
	}

	public long getMillis() {
		return TimeUtil.nanosToMillis(nanos);
	}

	public int getSeconds() {
		// Truncates toward zero and narrows to int, so spans above about 68 years wrap.
		return (int) (nanos / TimeUtil.NANOS_PER_SECOND);
	}

	public Date asDate() {
		return new Date(getMillis());
	}

	public Granularity asGranularity() {
		return Granularity.inNanos(nanos);
	}

	public Time plus(Time other) {
		return inNanos(nanos + other.nanos);
	}

	public Time minus(Time other) {
		return inNanos(nanos - other.nanos);
	}

	/**
	 * @return how many whole granularities fit in this time, rounded toward zero
	 */
	public long divideBy(Granularity gran) {
		return nanos / gran.getNanos();
	}

	/**
	 * Rounds down (toward the past, also for negative times) to a multiple of the granularity.
	 */
	public Time alignDownToGranularity(Granularity gran) {
		return inNanos(Math.floorDiv(nanos, gran.getNanos()) * gran.getNanos());
	}

	public Time alignUpToGranularity(Granularity gran) {
		// Rounds up by negating, flooring and negating back: 125s on a minute gives
		// floorDiv(-125s, 60s) = -3, so 180s, while -125s gives floorDiv(125s, 60s) = 2, so -120s.
		return inNanos(-Math.floorDiv(-nanos, gran.getNanos()) * gran.getNanos());
	}

	public boolean alignsOnGranularity(Granularity gran) {
		// The sign of the remainder does not matter, since only zero is tested; a zero granularity
		// throws ArithmeticException here, as it does in the division and alignment methods.
		return (nanos % gran.getNanos()) == 0L;
	}

	public boolean isBefore(Time other) {
		return nanos < other.nanos;
	}

	public boolean isAfter(Time other) {
		return nanos > other.nanos;
	}

	@Override
	public int compareTo(Time other) {
		return Long.compare(nanos, other.nanos);
	}

	@Override
	public boolean equals(Object obj) {
		// A Granularity counts as equal to a plain Time with the same nanoseconds, since only
		// instanceof Time is checked.
		return (obj instanceof Time) && (((Time) obj).nanos == nanos);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(nanos);
	}

	@Override
	public String toString() {
		if ((nanos % TimeUtil.NANOS_PER_SECOND) == 0L) {
			return (nanos / TimeUtil.NANOS_PER_SECOND) + "s";
		}
		return nanos + "ns";
	}
}
