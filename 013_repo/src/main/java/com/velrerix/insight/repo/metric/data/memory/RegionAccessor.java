package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.util.stats.MapStatsContainer;

/**
 * Interface for accessing of a basic region.
 */
public interface RegionAccessor<K, V> {

    void put(K key, V value);

    V get(K key);

    void remove(K key);

    /**
     * Removes every entry from the region.
     */
    boolean purgeAll();

    MapStatsContainer getStats();
}
