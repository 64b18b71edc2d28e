/*
 * Tracks, per state key, which metric pages are in use, storing MetricPageState values in a
 * map-backed region whose gets, puts and removes are counted by the inherited accessor.
 * allocateMutablePage records a page, and purgeAllBefore drops pages that end before
 * per-granularity cutoffs and returns their page keys. Stored states are replaced rather than
 * changed in place: each update builds a new or cloned state and puts it back under the same key.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.metric.data.page.PageIndex;
import com.velrerix.insight.repo.util.stats.MapStatsContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryMetricStateRegion
        extends MemoryRegionAccessor<MetricStateRegionKey,MetricPageState>
        implements MetricStateRegion {

    private final Logger log = LoggerFactory.getLogger(getClass());

    public MemoryMetricStateRegion(Map<MetricStateRegionKey, MetricPageState> region, MapStatsContainer stats) {
        super(region,stats);
    }

    @Override
    public MetricPageState allocateMutablePage(MetricRegionKey key) {
        // The state is looked up under a MetricStateRegionKey built from the page key; purgeState
        // later turns page indices back into page keys with getPageKey.
        MetricStateRegionKey stateKey = new MetricStateRegionKey(key);
        MetricPageState state = get(stateKey);
        // First page for this state key: a new state holding just this one page index is stored.
        if (state==null) {
            state = new MetricPageState();
            state.markUsed(key.getPageIndex());
            put(stateKey, state);
        }
        else if (!state.isUsed(key.getPageIndex())) {
            MetricPageState clonedState = state.cloneWithPageMarkedUsed(key.getPageIndex());
            put(stateKey, clonedState);
            state = clonedState;

        }

        return state;
    }

    @Override
    public List<MetricRegionKey> purgeAllBefore(GranularityTimes oldestAllowedTimes, int maxPages) {
        long start = System.currentTimeMillis();
        List<MetricRegionKey> purgedPages = new ArrayList<MetricRegionKey>();
        int statesExamined = 0;
        // create a separate list of keys to remove from the region because cannot delete in the middle of the iteration
        List<MetricStateRegionKey> keysToRemove = new ArrayList<MetricStateRegionKey>();
        Map<MetricStateRegionKey, MetricPageState> keysToPut = new HashMap<MetricStateRegionKey, MetricPageState>(); // because cannot modify keys struct in the middle of iterations
        // iterate through every state in the region
        for (Map.Entry<MetricStateRegionKey, MetricPageState> ent : getRegion().entrySet()) {
            statesExamined++;
            MetricStateRegionKey stateKey = ent.getKey();
            MetricPageState state = ent.getValue();
            // States with no page ending before its granularity's cutoff are skipped without
            // cloning.
            if (!state.hasPagesEndingBefore(oldestAllowedTimes)) {
                continue;
            }
            MetricPageState mutatedState = purgeState(stateKey, state, oldestAllowedTimes, purgedPages);
            // A state left with no pages is removed outright instead of being stored empty.
            if (mutatedState.getNumUsed()==0) {
                keysToRemove.add(stateKey);
            }
            else if (keysToPut.put(stateKey, mutatedState)!=null) {
                log.warn("Re-writing statekey: " + stateKey + " multiple times in purge");
            }

            // The limit is checked only after a whole state is purged, so the result can exceed
            // maxPages: with maxPages 10, states yielding 7 and then 6 pages return 13.
            if (purgedPages.size() >= maxPages) {
                break;
            }
        }

        // removed pages collected in separate list
        for (MetricStateRegionKey removeKey : keysToRemove) {
            remove(removeKey);
        }

        // put the modified back into the region
        putAll(keysToPut);

        long end = System.currentTimeMillis();
        log.info("Purged " + purgedPages.size() + " pages from " + statesExamined + " examined states in " + (end - start)/1000 + " sec");
        return purgedPages;
    }

    /**
     * Works on a clone so the state still stored in the region is untouched until the caller puts
     * the result back; removed page indices become page keys appended to the caller's list, and
     * the shrunk clone is returned.
     */
    MetricPageState purgeState(MetricStateRegionKey stateKey, MetricPageState state, GranularityTimes oldestAllowedTimes, List<MetricRegionKey> appendPurgedKeys) {
        MetricPageState mutableState = state.cloneAsMutable();
        // now, we are in a state so purge its pages
        Collection<PageIndex> pagesToPurge = mutableState.removePagesEndingBefore(oldestAllowedTimes);

        // create a list of keys to release for all the pages
        for (PageIndex pageIndex :  pagesToPurge) {
            appendPurgedKeys.add(stateKey.getPageKey(pageIndex));
        }

        return mutableState;
    }

    /**
     * Returns the region map's values view directly, bypassing the counted get, so reads through
     * it add nothing to the stats.
     */
    Collection<MetricPageState> getAllStates() {
        return getRegion().values();
    }

}
