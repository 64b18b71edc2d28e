package com.velrerix.insight.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A list kept in the order of its comparator; elements that compare equal keep their insertion
 * order. Look-up keys may be of any type the comparator accepts (e.g. a probe point).
 */
public class SortedList<T> implements Iterable<T> {
	protected final Comparator<? super T> comparator;
	protected final List<T> list;

	public SortedList (Comparator<? super T> comp) {
		this(comp, new ArrayList<T>());
	}

	protected SortedList (Comparator<? super T> comp, List<T> elements) {
		comparator = comp;
		list = elements;
	}

	/**
	 * @return The backing list, in sorted order
	 */
	protected List<T> sorted () {
		return list;
	}

	public void insert (T value) {
		// Inserting after all equal elements keeps those in insertion order.
		list.add(indexOfFirstGreaterThan(value), value);
	}

	public T get (int index) {
		return sorted().get(index);
	}

	public int size () {
		return list.size();
	}

	@Override
	public Iterator<T> iterator () {
		return getList().iterator();
	}

	public List<T> getList () {
		// A read-only view, so iterator().remove() is not supported; later inserts show up in it.
		return Collections.unmodifiableList(sorted());
	}

	/**
	 * @return The first element not less than the key - {@code null} if none
	 */
	public T getFirstMatchingOrGreaterThan (Object key) {
		int index=indexOfFirstNotLessThan(key);
		return (index < list.size()) ? list.get(index) : null;
	}

	/**
	 * @return The last element less than the key - {@code null} if none
	 */
	public T getLessThan (Object key) {
		int index=indexOfFirstNotLessThan(key);
		return (index > 0) ? list.get(index - 1) : null;
	}

	/**
	 * @return A copy of the elements from {@code fromKey} (inclusive) to {@code toKey} (exclusive)
	 */
	public List<T> subList (Object fromKey, Object toKey) {
		int fromIndex=indexOfFirstNotLessThan(fromKey);
		// A toKey that sorts before fromKey makes subList throw.
		return new ArrayList<T>(list.subList(fromIndex, indexOfFirstNotLessThan(toKey)));
	}

	/**
	 * Removes the first {@code count} elements.
	 * @return The removed elements, in order
	 */
	public Collection<T> removeFromHead (int count) {
		// Clearing the view removes the head from the backing list; a count beyond size() throws
		// IndexOutOfBoundsException.
		List<T> head=sorted().subList(0, count);
		List<T> removed=new ArrayList<T>(head);
		head.clear();
		return removed;
	}

	@Override
	public String toString () {
		return sorted().toString();
	}

	private int indexOfFirstNotLessThan (Object key) {
		return search(key, false);
	}

	private int indexOfFirstGreaterThan (Object key) {
		return search(key, true);
	}

	@SuppressWarnings("unchecked")
	private int search (Object key, boolean skipEqual) {
		List<T> elements=sorted();
		// Unchecked cast lets keys of any type reach the comparator, always as its second argument
		// after the element.
		Comparator<Object> comp=(Comparator<Object>) comparator;
		int low=0, high=elements.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint right even if low + high exceeds
			// Integer.MAX_VALUE.
			int mid=(low + high) >>> 1;
			int cmp=comp.compare(elements.get(mid), key);
			// skipEqual moves past equal elements, otherwise the search stops at the first one: in
			// [1,2,2,3] key 2 gives 3 or 1.
			if ((cmp < 0) || (skipEqual && (cmp == 0))) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}
}
