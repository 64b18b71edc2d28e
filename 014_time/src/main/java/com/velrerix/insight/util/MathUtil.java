package com.velrerix.insight.util;

/**
 * Static helpers only; the constructor throws, so even a reflective instantiation fails.
 */
public final class MathUtil {
	private MathUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	public static int hashValue (long value) {
		return Long.hashCode(value);
	}

	public static int hashValue (double value) {
		return Double.hashCode(value);
	}

	/**
	 * @return -1, 0 or 1 according to the sign of the value
	 */
	public static int signOf (long value) {
		return Long.signum(value);
	}
}
