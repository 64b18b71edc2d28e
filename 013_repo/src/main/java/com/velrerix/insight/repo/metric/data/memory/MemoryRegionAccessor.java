/*
 * Wraps a map as a region and counts each put, get and remove in a shared stats container before
 * passing the call on to the map.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.util.stats.MapStatsContainer;

import java.util.Map;

abstract class MemoryRegionAccessor<K,V> implements RegionAccessor<K, V> {
    private Map<K,V> region;
    private MapStatsContainer stats;

    public MemoryRegionAccessor(Map<K, V> region, MapStatsContainer stats) {
        this.region = region;
        this.stats = stats;
    }

    @Override
    public void put(K key, V val) {
        stats.incrementPuts(1L);
        region.put(key, val);
    }

    @Override
    public V get(K key) {
        stats.incrementGets(1L);
        return region.get(key);
    }

    @Override
    public void remove(K key) {
        stats.incrementRemoves(1L);
        region.remove(key);
    }

    @Override
    public boolean purgeAll() {
        // Clears the map without touching the stats and reports whether it held any entries
        // beforehand.
        int size = region.size();
        region.clear();
        return size!=0;
    }

    @Override
    public MapStatsContainer getStats() {
        return stats;
    }

    /**
     * Gives subclasses the raw map, whose reads and iteration bypass the counters.
     */
    protected Map<K,V> getRegion() {
        return region;
    }

    /**
     * Counts one put per entry in the given map.
     */
    public void putAll(Map<K,V> entries) {
        stats.incrementPuts(entries.size());
        region.putAll(entries);
    }

}
