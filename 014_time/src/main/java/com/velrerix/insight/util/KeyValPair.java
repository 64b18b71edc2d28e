/*
 * Holds an unchangeable key and value that equality, hashing and printing all use. addPair builds
 * up a collection of such pairs and starts a linked list when none is given.
 */
package com.velrerix.insight.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

public class KeyValPair<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final K key;
	private final V value;

	public KeyValPair (K k, V v) {
		key = k;
		value = v;
	}

	public K getKey () {
		return key;
	}

	public V getValue () {
		return value;
	}

	/**
	 * Appends a new pair, creating the collection if it is {@code null}.
	 * @return The collection holding the added pair
	 */
	public static <K, V> Collection<KeyValPair<K, V>> addPair (Collection<KeyValPair<K, V>> pairs, K key, V value) {
		// A null collection starts a new LinkedList; otherwise the caller's own collection gets
		// the pair and is returned.
		Collection<KeyValPair<K, V>> result=(pairs == null) ? new LinkedList<KeyValPair<K, V>>() : pairs;
		result.add(new KeyValPair<K, V>(key, value));
		return result;
	}

	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof KeyValPair)) {
			return false;
		}
		KeyValPair<?, ?> other=(KeyValPair<?, ?>) obj;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode () {
		// A null part hashes as 0, so pairs equal by Objects.equals always get equal hashes.
		return Objects.hashCode(key) * 31 + Objects.hashCode(value);
	}

	@Override
	public String toString () {
		return key + "=" + value;
	}
}
