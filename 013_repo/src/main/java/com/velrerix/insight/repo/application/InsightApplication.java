/*
 * Collects application statistics from every injected ProvidesStats provider into one InsightStats
 * and caches the result. getStats rebuilds the cache on first use or when forced, holding the
 * object lock, and otherwise returns the cached object. updateStats forces a rebuild and writes
 * each stat's name and count to the info log.
 */
package com.velrerix.insight.repo.application;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class InsightApplication {
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Starts empty, so stats queried before injection come back with no entries.
     */
    private Collection<ProvidesStats> statsGenerators = new ArrayList<ProvidesStats>();

    private InsightStats cachedInsightStats;

    public InsightApplication() {
        super();
    }

    @Autowired
    public void setStatsProviders(Collection<ProvidesStats> gen) {
        // Replaces the provider collection rather than adding to it.
        this.statsGenerators = gen;
    }

    public void updateStats() {
        // The forced refresh happens only inside this check, so with info logging off the cache is
        // not updated here.
        if (log.isInfoEnabled()) {
            StringBuilder logMsg = new StringBuilder();
            
            logMsg.append("\nINSIGHT STATISTICS START\n");
            for (ApplicationStat stat : getStats(true).getStats()) {
                logMsg.append("\t" + stat.getName() + ": " + stat.getCount() + "\n");
            }
            logMsg.append("INSIGHT STATISTICS END\n");
            
            log.info(logMsg.toString());
        }
    }

    private InsightStats queryStats() {
        final InsightStats res = new InsightStats();
        
        // Providers are asked in collection order and each returned stat is added in the order it
        // comes back.
        for (ProvidesStats gen : statsGenerators) {
            for (ApplicationStat stat : gen.getStats()) {
                res.addStat(stat);
            }
        }
        
        return res;
    }

    public synchronized InsightStats getStats(boolean forceUpdate) {
        // Holding the lock means two callers cannot rebuild at once; a rebuild replaces the cached
        // object instead of changing it.
        if (forceUpdate || (cachedInsightStats == null)) {
            cachedInsightStats = queryStats();
        }
        return cachedInsightStats;
    }

    public InsightStats getStats() {
        return getStats(false);
    }

}
