package com.velrerix.insight.repo.chronur.ccube;

/**
 * Identifies a {@link CDimension} within its cube; equal names give equal keys.
 */
public class CDimensionKey {
	private final String name;

	/**
	 * The name must be non-null, because hashCode and equals dereference it. Keys from different
	 * cubes still compare equal.
	 */
	public CDimensionKey(String dimensionName) {
		this.name = dimensionName;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof CDimensionKey) && name.equals(((CDimensionKey) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
