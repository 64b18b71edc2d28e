package com.velrerix.insight.repo.chronur.ccube;

/**
 * One cell of a {@link CCube}: a value, or none for {@link #NO_VALUE}.
 */
public class CCell {
	/**
	 * A shared empty cell: hasValue is false and getValue returns null.
	 */
	public static final CCell NO_VALUE = new CCell(null);

	private final CValue value;

	public CCell(CValue cellValue) {
		this.value = cellValue;
	}

	public boolean hasValue() {
		return value != null;
	}

	public CValue getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "CCell[" + value + "]";
	}
}
