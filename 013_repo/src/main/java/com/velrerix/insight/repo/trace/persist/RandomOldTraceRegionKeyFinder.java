package com.velrerix.insight.repo.trace.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Picks up to maxResults keys, favouring the oldest ones, without choosing any key twice.
 */
public class RandomOldTraceRegionKeyFinder implements TraceRegionKeyFinder {
    /**
     * A fixed seed makes the sequence repeat on every run; setRandom can replace it.
     */
    private Random rand = new Random(9917);

    public RandomOldTraceRegionKeyFinder() {
        super();
    }

    void setRandom(Random randomizer) {
        rand = randomizer;
    }

    /*
     * @see com.velrerix.insight.repo.trace.persist.TraceRegionKeyFinder#find(java.util.Collection, int)
     */
    @Override
    public Collection<TraceRegionKey> find(Collection<TraceRegionKey> sources, int maxResults) {
        List<TraceRegionKey> result = new ArrayList<TraceRegionKey>(maxResults);
        List<TraceRegionKey> sortedSources = new ArrayList<TraceRegionKey>(sources);
        Collections.sort(sortedSources, TraceRegionKey.TimestampAscendingComparator.INSTANCE);
        // When every key fits, all of them are returned, oldest first, and no random selection
        // happens.
        if (maxResults >= sources.size()) {
            return sortedSources;
        }
        // A chosen slot is set to null so it cannot be picked again. After 1000 misses in a row
        // the oldest key not chosen yet is taken, since the weighted index may never reach the
        // ones that are left.
        for (int i = 0, cameUpEmpty = 0; i < maxResults; ) {
            int index = getWeightedIndex(sortedSources.size());
            TraceRegionKey source = sortedSources.get(index);
            if (source == null) {
                if (++cameUpEmpty <= 1000) {
                    continue;
                }
                for (index = 0; sortedSources.get(index) == null; index++) {
                    // skip the chosen slots
                }
                source = sortedSources.get(index);
            }
            cameUpEmpty = 0;
            result.add(source);
            sortedSources.set(index, null);
            i++;
        }
        return result;
    }

    // * parameter r between 0 and 1
    private int getWeightedIndex(double totalElems) {
        double r = nextRand();
        // The multiplier runs from about 0.01 up to about 0.98, with cubing pushing it toward the
        // low end. For example, r=0.5 gives 0.49 cubed plus 0.01, about 0.128, so with 100 keys
        // the index is 12. Because the multiplier stays below 1, the cast never reaches size.
        double multiplier = Math.pow(1.0 - (r + .01), 3) + .01;
        return (int)(multiplier * totalElems);
    }

    private double nextRand() {
        // The lock lets callers share a replacement Random set through setRandom.
        synchronized (rand) {
            return rand.nextDouble();
        }
    }

}
