package com.velrerix.insight.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ListUtil {
	private ListUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The collection size - 0 for {@code null}
	 */
	public static int size (Collection<?> c) {
		return (c == null) ? 0 : c.size();
	}

	/**
	 * @return A modifiable set of the values, in their given order
	 */
	@SafeVarargs
	public static <T> Set<T> asSet (T ... values) {
		return new LinkedHashSet<T>(Arrays.asList(values));
	}

	/**
	 * @return The loader URLs as a set, in their given order
	 */
	public static Collection<URL> createURLsSet (URL ... urls) {
		return asSet(urls);
	}

	/**
	 * @return The first element - {@code null} if none
	 */
	public static <T> T getFirstMember (Collection<? extends T> c) {
		// For unordered collections the first member is whatever the iterator yields.
		return (size(c) <= 0) ? null : c.iterator().next();
	}

	/**
	 * Two sets are equal if they hold the same elements; other collections must also hold them
	 * in the same order. A {@code null} collection equals only {@code null} (not an empty one).
	 */
	public static boolean compareCollections (Collection<?> c1, Collection<?> c2) {
		if (c1 == c2) {
			return true;
		} else if ((c1 == null) || (c2 == null) || (c1.size() != c2.size())) {
			return false;
		} else if ((c1 instanceof Set) && (c2 instanceof Set)) {
			// With equal sizes and no duplicates in a set, containsAll is enough.
			return c1.containsAll(c2);
		}

		// A set compared with a list is compared by iteration order. The equal sizes keep i2 from
		// running out.
		Iterator<?> i2=c2.iterator();
		for (Object o : c1) {
			if (!Objects.equals(o, i2.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return The values to add to {@code current} and to remove from it so that it holds the
	 * same values as {@code target} - copies, not views
	 */
	public static <T> CollectionSyncResult<T> calculateSyncActions (Collection<? extends T> target, Collection<? extends T> current) {
		// A duplicate in target that is missing from current is added once per occurrence.
		Collection<T> toAdd=new ArrayList<T>(), toRemove=new ArrayList<T>();
		for (T value : target) {
			if (!current.contains(value)) {
				toAdd.add(value);
			}
		}
		for (T value : current) {
			if (!target.contains(value)) {
				toRemove.add(value);
			}
		}
		return new CollectionSyncResult<T>(toAdd, toRemove);
	}

	/**
	 * Splits the list into {@code numParts} consecutive sub-lists whose sizes differ by at most one.
	 */
	public static <T> List<List<T>> partition (List<T> list, int numParts) {
		int numItems=list.size();
		List<List<T>> parts=new ArrayList<List<T>>(numParts);
		for (int index=0; index < numParts; index++) {
			// Integer division spreads the remainder, e.g. 10 items in 3 parts gives bounds 0, 3,
			// 6, 10 and sizes 3, 3, 4. The parts are views backed by the list, and they are empty
			// when numParts exceeds the size.
			parts.add(list.subList(index * numItems / numParts, (index + 1) * numItems / numParts));
		}
		return parts;
	}
}
