package com.velrerix.insight.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public final class ArrayUtil {
	/**
	 * Zero-length arrays cannot change, so every caller can share them.
	 */
	public static final Object[] EMPTY_OBJECTS={};
	public static final String[] EMPTY_STRINGS={};

	private ArrayUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The array length - 0 for {@code null}
	 */
	public static int length (Object[] a) {
		return (a == null) ? 0 : a.length;
	}

	/**
	 * @return A copy of {@code len} elements starting at {@code startIndex}
	 */
	public static <T> T[] subArray (T[] a, int startIndex, int len) {
		// Indices past the end are padded with null. A negative len or a start out of range
		// throws.
		return Arrays.copyOfRange(a, startIndex, startIndex + len);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray (Collection<? extends T> c, Class<T> type) {
		// Sized exactly, so toArray fills this array and returns it with the runtime component
		// type.
		return c.toArray((T[]) Array.newInstance(type, c.size()));
	}
}
