package com.velrerix.insight.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Appends on insert and sorts (stably) only when the order is next needed, so that a run of
 * inserts costs one sort. If {@code sortOnAccess} is {@code false} the caller guarantees
 * inserts come in ascending order and the list is never sorted.
 */
public class LazySortedList<T> extends SortedList<T> {
	private final boolean sortOnAccess;
	private boolean unsorted;

	public LazySortedList (Comparator<? super T> comp) {
		this(comp, true);
	}

	public LazySortedList (Comparator<? super T> comp, boolean sortOnAccess) {
		super(comp);
		this.sortOnAccess = sortOnAccess;
	}

	public LazySortedList (LazySortedList<T> other) {
		// Copies the other list in sorted order, so the copy starts out sorted.
		super(other.comparator, new ArrayList<T>(other.sorted()));
		sortOnAccess = other.sortOnAccess;
	}

	@Override
	protected List<T> sorted () {
		if (unsorted) {
			// List.sort is stable, so equal elements keep their insertion order.
			list.sort(comparator);
			unsorted = false;
		}
		return list;
	}

	@Override
	public void insert (T value) {
		// Only a value that sorts before the current last element marks the list unsorted; equal
		// values are simply appended.
		if (sortOnAccess && !list.isEmpty() && (comparator.compare(list.get(list.size() - 1), value) > 0)) {
			unsorted = true;
		}
		list.add(value);
	}
}
