package com.velrerix.insight.util;

import java.util.Collection;

/**
 * The values to add and to remove so that a current collection matches a target one.
 */
public class CollectionSyncResult<T> {
	/**
	 * The given collections are kept as passed, not copied, so callers share them.
	 */
	private final Collection<T> valuesToAdd, valuesToRemove;

	public CollectionSyncResult (Collection<T> toAdd, Collection<T> toRemove) {
		valuesToAdd = toAdd;
		valuesToRemove = toRemove;
	}

	public Collection<T> getValuesToAdd () {
		return valuesToAdd;
	}

	public Collection<T> getValuesToRemove () {
		return valuesToRemove;
	}
}
