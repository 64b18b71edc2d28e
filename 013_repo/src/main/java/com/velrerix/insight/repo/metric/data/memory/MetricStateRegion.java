package com.velrerix.insight.repo.metric.data.memory;

import java.util.List;

/**
 * Keeps track of metric states (which pages are used for a given metric)
 */
public interface MetricStateRegion extends RegionAccessor<MetricStateRegionKey, MetricPageState> {


    /**
     * Returns the page state for the key's slice as a mutable copy.
     */
    MetricPageState allocateMutablePage(MetricRegionKey key);

    /**
     * Removes pages from internal state based on cutoff parameters, and returns a list of the removed
     * page keys.
     *
     * @param cutoff           how to decide which pages should be removed - each page whose end time is before
     *                         the time specified for its granularity
     * @param maxNumForDeletion max number for removal
     * @return removed keys (possibly empty) matching cutoff.
     * @see com.velrerix.insight.repo.metric.data.memory.MetricPageState#removePagesEndingBefore(GranularityTimes)
     */
    List<MetricRegionKey> purgeAllBefore(GranularityTimes cutoff, int maxNumForDeletion);
}
