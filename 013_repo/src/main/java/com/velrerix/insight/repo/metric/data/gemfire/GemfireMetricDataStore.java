/*
 * Runs the in-memory metric store over the GemFire regions "Metric" and "MetricState", with page
 * keys and structure taken from the storage config. Construction wraps both regions with no-op
 * stats containers and registers the GemFire instantiators. Once Spring has set properties,
 * afterPropertiesSet rebuilds both wrappers with recording stats if statsEnabled is true. The
 * cache is kept so the wrappers can be rebuilt over the same regions.
 */
package com.velrerix.insight.repo.metric.data.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.gemfire.GemfireInstantiators;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.StorageConfig;
import com.velrerix.insight.repo.metric.data.memory.MemoryMetricDataStore;
import com.velrerix.insight.repo.metric.data.memory.MemoryMetricRegion;
import com.velrerix.insight.repo.metric.data.memory.MemoryMetricStateRegion;
import com.velrerix.insight.repo.metric.data.memory.MetricRegionPageKeyFactory;
import com.velrerix.insight.repo.util.stats.ConcurrentMapStatsContainer;
import com.velrerix.insight.repo.util.stats.NullMapStatsContainer;
import com.velrerix.insight.util.time.NanoTimeService;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class GemfireMetricDataStore extends MemoryMetricDataStore implements InitializingBean {
    private Cache cache;

	@Autowired
    public GemfireMetricDataStore (Cache gemfireCache, NanoTimeService svcTime, StorageConfig storage) {
        // These no-op stats wrappers stay in place unless afterPropertiesSet finds stats enabled.
        super(new MemoryMetricRegion(GemfireUtil.getRegion(gemfireCache, "Metric"), new NullMapStatsContainer()),
              new MemoryMetricStateRegion(GemfireUtil.getRegion(gemfireCache, "MetricState"), new NullMapStatsContainer()),
              new MetricRegionPageKeyFactory(storage), svcTime, storage.getStructure());
        this.cache = gemfireCache;
        GemfireInstantiators.initialize();
    }

    private boolean statsEnabled;
    /**
     * Read only in afterPropertiesSet, so it must be set before that call; a later change does not
     * alter the regions.
     */
    public void setStatsEnabled(boolean enabled) {
        this.statsEnabled = enabled;
    }

    public boolean getStatsEnabled() {
        return statsEnabled;
    }

    public void afterPropertiesSet() throws Exception {
        if (statsEnabled) {
            // Replaces the constructor's wrappers. The stats containers time operations with the
            // inherited timeSvc field.
            this.setMetricRegion(new MemoryMetricRegion(GemfireUtil.getRegion(cache, "Metric"), new ConcurrentMapStatsContainer(this.timeSvc)));
            this.setMetricStateRegion(new MemoryMetricStateRegion(GemfireUtil.getRegion(cache, "MetricState"), new ConcurrentMapStatsContainer(this.timeSvc)));
        }
    }
}
