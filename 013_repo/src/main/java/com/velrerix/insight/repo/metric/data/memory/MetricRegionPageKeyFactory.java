/*
 * Builds the memory page key for a timed metric address. The address's time member gives a start
 * time and granularity, the storage configuration gives the page definition for that granularity,
 * and the start aligned down to the page width gives the page index paired with the address.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.metric.StorageConfig;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;
import com.velrerix.insight.repo.metric.data.page.PageDefinition;
import com.velrerix.insight.repo.metric.data.page.PageIndex;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

/**
 * Factory for making metric region keys from dimensions
 */
public class MetricRegionPageKeyFactory {
    private StorageConfig storage;

    public MetricRegionPageKeyFactory(StorageConfig storage) {
        this.storage = storage;
    }

    public MetricRegionKey getKey(InsightCAddressWithTime addr) {
        TimeMember time = addr.getTime();
        Time startTime = time.getStart();
        Granularity gran = time.getGranularity();
        PageDefinition def = findPageDefinition(gran);
        // Aligning first means every start time inside one page yields the same index, and so the
        // same key.
        Time pageStart = startTime.alignDownToGranularity(def.getPageWidth());
        PageIndex pageIndex = def.getIndexAtTime(pageStart);
        return new MetricRegionKey(addr, pageIndex);
    }

    private PageDefinition findPageDefinition(Granularity gran) {
        return storage.getPageDefinition(gran);
    }
}
