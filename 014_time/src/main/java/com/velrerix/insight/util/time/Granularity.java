package com.velrerix.insight.util.time;

/**
 * A span of time used as the width of cells, pages and segments. Being a {@link Time}, it can be
 * added to times and aligned upon.
 */
public class Granularity extends Time {
	private static final long serialVersionUID = 1L;

	/**
	 * For JSON readers, as in Time; gives a zero width.
	 */
	private Granularity() {
		this(0L);
	}

	protected Granularity(long nanos) {
		super(nanos);
	}

	public static Granularity inNanos(long nanos) {
		return new Granularity(nanos);
	}

	public static Granularity inSeconds(long seconds) {
		return inNanos(seconds * TimeUtil.NANOS_PER_SECOND);
	}

	public static Granularity inMinutes(long minutes) {
		return inSeconds(minutes * 60L);
	}

	public static Granularity inDays(long days) {
		// One day is 86,400 seconds: inDays(1) holds 86,400,000,000,000 ns.
		return inMinutes(days * 24L * 60L);
	}

	public Granularity times(int multiplier) {
		return inNanos(getNanos() * multiplier);
	}

	public Time divideBy(int divisor) {
		// Rounded toward zero: 10 ns divided by 3 gives 3 ns.
		return Time.inNanos(getNanos() / divisor);
	}

	public boolean isBiggerThan(Granularity other) {
		return getNanos() > other.getNanos();
	}

	public boolean isSmallerThan(Granularity other) {
		return getNanos() < other.getNanos();
	}

	public boolean isEvenMultipleOf(Granularity other) {
		// 60s is an even multiple of 15s; a zero other throws ArithmeticException.
		return alignsOnGranularity(other);
	}
}
