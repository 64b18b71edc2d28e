package com.velrerix.insight.repo.chronur.ccube;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies a cell by the keys of its address members, in dimension order. The parts are kept
 * apart, so ("ab", "c") and ("a", "bc") are different keys.
 */
public class CAddressKey {
	private final List<String> parts;

	public CAddressKey(String... memberKeys) {
		// Arrays.asList wraps the given array without copying it. Changing that array later
		// changes this key's hash and equality.
		this.parts = Arrays.asList(memberKeys);
	}

	@Override
	public int hashCode() {
		return parts.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof CAddressKey) && parts.equals(((CAddressKey) obj).parts);
	}

	@Override
	public String toString() {
		return String.valueOf(parts);
	}
}
