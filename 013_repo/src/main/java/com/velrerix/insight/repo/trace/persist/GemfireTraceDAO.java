/*
 * Stores trace bodies as PersistedTrace values in the cache region named "Trace", keyed by
 * TraceRegionKey, and implements TraceDAO over a GemfireTemplate wrapped around that region.
 * Writes go through a callback that creates the entry, while reads and deletes build a key from
 * the trace id alone. Age-out candidates come from handing the region's whole key set to a
 * pluggable TraceRegionKeyFinder. The memory check divides a byte budget by the sizer's per-key
 * size.
 */
package com.velrerix.insight.repo.trace.persist;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.trace.TraceDAO;
import com.velrerix.insight.repo.trace.gemfire.GemfireTraceRegionSizer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.gemfire.GemfireCallback;
import org.springframework.data.gemfire.GemfireTemplate;

@InsightRepository
public class GemfireTraceDAO implements TraceDAO {
    /**
     * Chooses which keys to age out; code in the same package can swap it through setFinder.
     */
    private TraceRegionKeyFinder finder = new RandomOldTraceRegionKeyFinder();
    private GemfireTemplate gemfire;
    private GemfireTraceRegionSizer sizer;

    @Autowired
    public GemfireTraceDAO(Cache cache) {
        // The region is looked up once here, and every later operation reaches it through the
        // template.
        Region r = cache.getRegion("Trace");
        gemfire = new GemfireTemplate(r);
        sizer = new GemfireTraceRegionSizer();
    }

    GemfireTraceRegionSizer getSizer() {
        return sizer;
    }

    TraceRegionKeyFinder getFinder() {
        return finder;
    }

    void setFinder(TraceRegionKeyFinder regionKeyFinder) {
        finder = regionKeyFinder;
    }

    @Override
    public void storeTrace(final PersistedTrace trace) {
        gemfire.execute(new GemfireCallback() {
            public Object doInGemfire(Region region) {
                Region<TraceRegionKey, PersistedTrace> r = region;
                TraceRegionKey key = new TraceRegionKey(trace.getTraceId(), trace.getTimestamp());
                // Unlike put, create rejects a key already present, so storing the same id and
                // timestamp twice fails instead of overwriting.
                r.create(key, trace);
                return null;
            }
        });
    }

    @Override
    public PersistedTrace findTrace(TraceId id) {
        return (PersistedTrace) gemfire.get(new TraceRegionKey(id));
    }

    @Override
    public PersistedTrace getTrace(TraceId id) {
        PersistedTrace res = findTrace(id);
        if (res == null) {
            // The argument 1 is the expected result size that the exception reports.
            throw new EmptyResultDataAccessException(1);
        }
        return res;
    }

    @Override
    public void removeStoredData() {
        gemfire.execute(new GemfireCallback() {
            public Object doInGemfire(Region region) {
                region.clear();
                return null;
            }
        });
    }

    @Override
    public void deleteTrace(TraceId traceId) {
        gemfire.remove(new TraceRegionKey(traceId));
    }

    @Override
    public Set<TraceId> findTraceCandidatesForAgeOut(int maxResults) {
        // All keys of the region go to the finder, which picks at most maxResults of them; only
        // their trace ids are kept, and the set drops any repeats.
        Set<TraceRegionKey> allKeys = ((Region<TraceRegionKey, ?>) gemfire.getRegion()).keySet();
        Collection<TraceRegionKey> foundKeys = finder.find(allKeys, maxResults);
        Set<TraceId> res = new HashSet<TraceId>(foundKeys.size());
        for (TraceRegionKey key : foundKeys) {
            res.add(key.getTraceId());
        }
        return res;
    }

    @Override
    public int getCount() {
        return gemfire.getRegion().size();
    }

    @Override
    public int getCountExceedingMemoryThreshold(long thresholdBytes) {
        long traceRegionKeyLen = sizer.sizeofTraceRegionKey();
        // This is how many keys fit in the byte budget, by integer division. For example, 1000
        // bytes over 100-byte keys gives 10, so 25 entries yield 15 and 5 entries yield 0 after
        // the max.
        long thresholdCount = thresholdBytes / traceRegionKeyLen;
        return (int) Math.max(0L, getCount() - thresholdCount);
    }
}
