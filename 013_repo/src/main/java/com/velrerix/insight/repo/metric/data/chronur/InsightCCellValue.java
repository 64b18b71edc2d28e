/*
 * Wraps one MetricValue as a CValue cell, with equality and hashing passed to that value so cells
 * holding equal values compare equal.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.repo.chronur.ccube.CValue;

public class InsightCCellValue implements CValue {

	private static final long serialVersionUID = -382538030149928616L;

	private final MetricValue value;

	/**
	 * The value is not null-checked, but hashCode and equals call it directly and throw
	 * NullPointerException if it is null.
	 */
	public InsightCCellValue(MetricValue value) {
		this.value = value;
	}

	public MetricValue getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Data[" + value + "]";
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so subclass instances never equal this class.
		if (getClass() != obj.getClass())
			return false;
		final InsightCCellValue other = (InsightCCellValue) obj;
		return other.value.equals(value);
	}

}
