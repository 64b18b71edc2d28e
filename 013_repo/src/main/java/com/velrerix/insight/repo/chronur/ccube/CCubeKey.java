package com.velrerix.insight.repo.chronur.ccube;

/**
 * Identifies a {@link CCube}; equal names give equal keys.
 */
public class CCubeKey {
	private final String name;

	/**
	 * The name must be non-null, because hashCode and equals dereference it.
	 */
	public CCubeKey(String cubeName) {
		this.name = cubeName;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof CCubeKey) && name.equals(((CCubeKey) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
