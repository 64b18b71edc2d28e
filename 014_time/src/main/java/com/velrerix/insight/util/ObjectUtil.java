package com.velrerix.insight.util;

import java.util.Comparator;

public final class ObjectUtil {
	/**
	 * Orders objects by identity: 0 only for the same instance (or two distinct instances that
	 * share an identity hash code).
	 */
	public static final Comparator<Object> OBJECT_INSTANCE_COMPARATOR=(o1, o2) ->
			(o1 == o2) ? 0 : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));

	private ObjectUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The object's hash code - 0 for {@code null}
	 */
	public static int hashCode (Object o) {
		return (o == null) ? 0 : o.hashCode();
	}

	/**
	 * @return {@code true} if both are {@code null} or {@code o1.equals(o2)}
	 */
	public static <T> boolean typedEquals (T o1, T o2) {
		// The identity check also covers both being null; a null o1 with a non-null o2 gives false
		// without calling equals.
		return (o1 == o2) || ((o1 != null) && o1.equals(o2));
	}
}
