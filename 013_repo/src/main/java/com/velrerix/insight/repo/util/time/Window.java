package com.velrerix.insight.repo.util.time;

import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that fall in one time range of a {@link WindowMaker}.
 */
public class Window<T> {
	private final TimeRange range;
	/**
	 * Items stay in insertion order, and duplicates are kept.
	 */
	private final List<T> items = new ArrayList<T>();

	public Window(TimeRange windowRange) {
		this.range = windowRange;
	}

	public void addItem(T item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return range + " " + items;
	}
}
