/*
 * Lists the cube's data types, each carrying a numeric code stored as a byte. fromValue maps a
 * code back to its type by scanning VALUES and throws IllegalArgumentException for any code other
 * than 0 or 1.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum DataType {
	GAUGE(0),
	COUNTER(1);
	
	private final byte numericValue;
	public static final Set<DataType> VALUES =
			Collections.unmodifiableSet(EnumSet.allOf(DataType.class));
	
	private DataType(int value) {
		this.numericValue = (byte) value;
		
	}

	public int getNumericValue() {
		return numericValue;
	}
	
	public static DataType fromValue(int numericValue) {
		for (DataType type : VALUES) {
			if (numericValue == type.getNumericValue()) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unhandled value: " + numericValue);
	}
}
