/*
 * Holds a long that increment changes in place; overflow wraps around silently.
 */
package com.velrerix.insight.util;

public class MutableLong {
	private long value;

	public MutableLong (long initialValue) {
		value = initialValue;
	}

	public long get () {
		return value;
	}

	public void increment (long delta) {
		value += delta;
	}
}
