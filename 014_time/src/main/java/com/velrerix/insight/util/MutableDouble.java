/*
 * Holds a double that increment changes in place, e.g. 1.5 incremented by 2.0 gives 3.5.
 */
package com.velrerix.insight.util;

public class MutableDouble {
	private double value;

	public MutableDouble (double initialValue) {
		value = initialValue;
	}

	public double get () {
		return value;
	}

	public void increment (double delta) {
		value += delta;
	}

	@Override
	public String toString () {
		return String.valueOf(value);
	}
}
