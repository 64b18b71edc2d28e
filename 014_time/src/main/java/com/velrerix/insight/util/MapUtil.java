package com.velrerix.insight.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class MapUtil {
	private MapUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The map size - 0 for {@code null}
	 */
	public static int size (Map<?, ?> m) {
		return (m == null) ? 0 : m.size();
	}

	/**
	 * A {@code null} map equals only {@code null} (not an empty one).
	 */
	public static boolean compareMaps (Map<?, ?> m1, Map<?, ?> m2) {
		if (m1 == m2) {
			return true;
		} else if ((m1 == null) || (m2 == null) || (m1.size() != m2.size())) {
			return false;
		}

		for (Map.Entry<?, ?> e : m1.entrySet()) {
			Object key=e.getKey();
			// containsKey is needed so that a null value differs from a missing key.
			if (!m2.containsKey(key) || !Objects.equals(e.getValue(), m2.get(key))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts each value as a key mapped to its original key; of keys sharing a value, the last one
	 * iterated is kept.
	 * @return The destination map
	 */
	public static <K, V, M extends Map<V, K>> M flip (Map<K, V> src, M dst) {
		if (src != null) {
			for (Map.Entry<K, V> e : src.entrySet()) {
				// When values collide, the later entry overwrites the earlier one in dst.
				dst.put(e.getValue(), e.getKey());
			}
		}
		return dst;
	}

	public static void removeAll (Map<?, ?> map, Collection<?> keys) {
		if ((map != null) && (keys != null)) {
			// The key set writes through, so this removes the entries from the map itself.
			map.keySet().removeAll(keys);
		}
	}

	/**
	 * Never modifies the map: a copy is made at the first removal.
	 * @return The map without the named entries - the map itself if nothing is removed
	 */
	public static <V> Map<String, V> filterByNamedProperty (Map<String, V> props, Collection<String> names) {
		Map<String, V> result=props;
		if ((size(props) <= 0) || (names == null)) {
			return result;
		}
		for (String name : names) {
			if (result.containsKey(name)) {
				if (result == props) {
					// LinkedHashMap keeps the original entry order in the copy.
					result = new LinkedHashMap<String, V>(props);
				}
				result.remove(name);
			}
		}
		return result;
	}

	/**
	 * Never modifies the map: a copy is made at the first removal.
	 * @return The map without the entries whose whole name matches any pattern - the map itself if
	 * nothing is removed
	 */
	public static <V> Map<String, V> filterByPropertyPattern (Map<String, V> props, Collection<Pattern> patterns) {
		Map<String, V> result=props;
		if ((size(props) <= 0) || (patterns == null)) {
			return result;
		}
		// Iterates props, not result, so removing from the copy cannot disturb the iteration.
		for (String name : props.keySet()) {
			for (Pattern p : patterns) {
				if (p.matcher(name).matches()) {
					if (result == props) {
						result = new LinkedHashMap<String, V>(props);
					}
					result.remove(name);
					// One matching pattern is enough to remove the entry.
					break;
				}
			}
		}
		return result;
	}
}
