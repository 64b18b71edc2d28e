package com.velrerix.insight.util.time;

/**
 * Unit conversions on long counts. Integer division truncates toward zero, so e.g.
 * nanosToMillis(1999999) is 1 and nanosToMillis(-1) is 0.
 */
public final class TimeUtil {
	static final long NANOS_PER_MILLI = 1000000L;
	static final long NANOS_PER_SECOND = 1000L * NANOS_PER_MILLI;

	/**
	 * Throws so that not even reflection can create an instance of this static-only class.
	 */
	private TimeUtil() {
		throw new UnsupportedOperationException("No instance");
	}

	public static long millisToNanos(long millis) {
		return millis * NANOS_PER_MILLI;
	}

	public static long nanosToMillis(long nanos) {
		return nanos / NANOS_PER_MILLI;
	}

	/**
	 * The int is widened to long before multiplying, so 3 gives 3000000000 with no int overflow.
	 */
	public static long secondsToNanos(int seconds) {
		return seconds * NANOS_PER_SECOND;
	}

	/**
	 * @return the given time cut down to whole seconds
	 */
	public static Time nanosToSeconds(long nanos) {
		return Time.inSeconds(nanos / NANOS_PER_SECOND);
	}

	public static int millisToSeconds(long millis) {
		return (int) (millis / 1000L);
	}

	/**
	 * The long literal makes the multiplication long, e.g. 3000000 seconds gives 3000000000 with
	 * no int overflow.
	 */
	public static long secondsToMillis(int seconds) {
		return seconds * 1000L;
	}

	public static long minutesToMillis(int minutes) {
		return minutes * 60000L;
	}

	public static long daysToMillis(int days) {
		return days * 86400000L;
	}

	/**
	 * @return the interval in milliseconds between events that occur the given number of times an
	 * hour, e.g. 12 an hour gives 300000 (5 minutes)
	 */
	public static long ratePerHourToMillisInterval(int ratePerHour) {
		return minutesToMillis(60) / ratePerHour;
	}

	/**
	 * @return {@code false} if interrupted before the time elapsed (the interrupt flag is kept)
	 */
	public static boolean sleep(Time time) {
		try {
			Thread.sleep(time.getMillis());
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
