/*
 * Reports one statistics entry per region of the injected cache, visiting each root region and
 * then all of its descendants. Each entry is keyed by the "gemfire" prefix joined to the region's
 * full path and carries the region's entry count. When region statistics are enabled, the entry
 * also carries a note with the hit count and hit ratio.
 */
package com.velrerix.insight.repo.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheStatistics;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.StatisticsDisabledException;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class GemfireStats implements ProvidesStats {
    public static final String STATS_GROUP_PREFIX = "gemfire";

    private Cache cache;

    @Autowired
    public GemfireStats(Cache gemfireCache) {
        this.cache = gemfireCache;
    }

    public String getGroupPrefix() {
        return STATS_GROUP_PREFIX;
    }

    @Override
    public List<ApplicationStat> getStats(){
        List<ApplicationStat> res=new ArrayList<ApplicationStat>();
        Set<Region<?,?>> regions=cache.rootRegions();
        for(Region<?,?> r: regions){
            res.add(getStat(r));
            // subregions(true) returns nested regions at every depth, so one loop covers the whole
            // tree under this root, listed after the root itself.
            for(Region<?,?> sr:r.subregions(true)){
                res.add(getStat(sr));
            }
        }
        return res;
    }

    @SuppressWarnings("rawtypes")
    private ApplicationStat getStat(Region r){
        long hitCount;
        double hitRatio;
        String note;
        try {
            // GemFire throws StatisticsDisabledException here when the region was created without
            // statistics; the entry is still reported, with an empty note.
            CacheStatistics stats = r.getStatistics();
            hitCount=stats.getHitCount();
            hitRatio=stats.getHitRatio();
            // For example, 7 hits and a ratio of 0.875 give "hits=7, hitRatio=0.88".
            note = String.format("hits=%d, hitRatio=%.2f", hitCount, hitRatio);
        } catch (StatisticsDisabledException e) {
            note = "";
        }
        // Full paths start with the region separator, so a root region "/orders" becomes the key
        // "gemfire/orders".
        return new ApplicationStat(STATS_GROUP_PREFIX+r.getFullPath(),r.size(),note);
    }
}
