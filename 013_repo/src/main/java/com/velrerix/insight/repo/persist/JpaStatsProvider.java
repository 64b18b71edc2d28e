/*
 * Turns Hibernate's session-factory statistics into a flat list of ApplicationStat entries, each
 * named "hibernate/<path>". getStats reads one Statistics object and first appends collection,
 * entity and second-level cache figures. It then adds miscellaneous, query cache, session and
 * transaction counters. All helpers append to the same list and share addStat for naming, and
 * addCacheStat folds hits, misses and puts into one "accesses" entry. The number of per-entity,
 * per-collection-role and per-cache-region entries depends on which names the statistics report.
 */
package com.velrerix.insight.repo.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.stat.CollectionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;

@InsightComponent
public class JpaStatsProvider implements ProvidesStats {
	/**
	 * All statistics published by this stats provider are prefixed with this string
	 */
	public static final String STATS_GROUP_PREFIX = "hibernate";

	@PersistenceContext
	private EntityManager eMan;
    
	
	public JpaStatsProvider() {
		super();
	}
	
    public String getGroupPrefix() {
	    return STATS_GROUP_PREFIX;
    }
    
    public List<ApplicationStat> getStats() {
	    // The statistics belong to the session factory, so the counters cover all its sessions,
	    // not only this entity manager's.
	    Statistics stats = getStatistics();
	    List<ApplicationStat> res = new ArrayList<ApplicationStat>();
	    
	    addCollectionStats(res, stats);
	    addEntityStats(res, stats);	    
	    addSecondLevelCacheStats(res, stats);

	    addStat(res, "misc/connectCount", stats.getConnectCount());
	    addStat(res, "misc/flushes", stats.getFlushCount());
	    addStat(res, "misc/optimisticFailures", stats.getOptimisticFailureCount());
	    addStat(res, "misc/preparedStatements", stats.getPrepareStatementCount());
	    addStat(res, "misc/queries", stats.getQueryExecutionCount());
	    addStat(res, "misc/queryMaxTime", stats.getQueryExecutionMaxTime());
	    addStat(res, "misc/closeStatements", stats.getCloseStatementCount());

	    // The query cache figures become a single entry, "hibernate/qCache/accesses".
	    addCacheStat(res, "qCache/", stats.getQueryCacheHitCount(),
	    			 stats.getQueryCacheMissCount(),
	    			 stats.getQueryCachePutCount());

	    addStat(res, "session/closes", stats.getSessionCloseCount());
	    addStat(res, "session/opens", stats.getSessionOpenCount());
	    

	    addStat(res, "tx/successful", stats.getSuccessfulTransactionCount());
	    addStat(res, "tx/total", stats.getTransactionCount());
	    return res;
    }

	private void addSecondLevelCacheStats(List<ApplicationStat> res, Statistics stats) {
	    // second level cache
	    addCacheStat(res, "2Cache/total/", stats.getSecondLevelCacheHitCount(),
	    			 stats.getSecondLevelCacheMissCount(),
	    			 stats.getSecondLevelCachePutCount());
	    // Each region yields an accesses entry plus a size entry whose value is the in-memory
	    // element count, with the on-disk count and memory size kept only in its notes.
	    for (String cacheRegion : stats.getSecondLevelCacheRegionNames()) {
	    	SecondLevelCacheStatistics cStats = stats.getSecondLevelCacheStatistics(cacheRegion);
	    	addCacheStat(res, "2Cache/" + cacheRegion + "/", cStats.getHitCount(),
	    				 cStats.getMissCount(), cStats.getPutCount());
	    	addStat(res, "2Cache/" + cacheRegion + "/size",
	    			cStats.getElementCountInMemory(),
	    			"onDisk=" + cStats.getElementCountOnDisk() + ", memSize=" + cStats.getSizeInMemory());
	    }
    }

	private void addEntityStats(List<ApplicationStat> res, Statistics stats) {
	    addStat(res, "entity/total/deletes", stats.getEntityDeleteCount());
	    addStat(res, "entity/total/fetches", stats.getEntityFetchCount());
	    addStat(res, "entity/total/inserts", stats.getEntityInsertCount());
	    addStat(res, "entity/total/loads", stats.getEntityLoadCount());
	    addStat(res, "entity/total/updates", stats.getEntityUpdateCount());
	    
	    // per entity stats (broken up by entity class)
	    for (String entityName : stats.getEntityNames()) {
	    	// Entries follow the pattern "hibernate/entity/<entityName>/<action>", five for each
	    	// entity name reported.
	    	EntityStatistics entStats = stats.getEntityStatistics(entityName);
    		addStat(res, "entity/" + entityName + "/deletes", entStats.getDeleteCount());
	    	addStat(res, "entity/" + entityName + "/fetches", entStats.getFetchCount());
	    	addStat(res, "entity/" + entityName + "/inserts", entStats.getInsertCount());
	    	addStat(res, "entity/" + entityName + "/loads", entStats.getLoadCount());
	    	addStat(res, "entity/" + entityName + "/updates", entStats.getUpdateCount());
	    }
    }
    
	private void addCollectionStats(List<ApplicationStat> res, Statistics stats) {
	    // collection stats
	    addStat(res, "collection/total/fetches", stats.getCollectionFetchCount());
	    addStat(res, "collection/total/loads", stats.getCollectionLoadCount());
	    addStat(res, "collection/total/recreates", stats.getCollectionRecreateCount());
	    addStat(res, "collection/total/removes", stats.getCollectionRemoveCount());
	    addStat(res, "collection/total/updates", stats.getCollectionUpdateCount());
	   
	    // Per-role entries mirror the totals, except that the per-role update count is named
	    // ".../update" while the total uses ".../updates".
	    for (String collectionRole : stats.getCollectionRoleNames()) {
	    	CollectionStatistics collStats = stats.getCollectionStatistics(collectionRole);
	    	addStat(res, "collection/" + collectionRole + "/fetches", collStats.getFetchCount());
	    	addStat(res, "collection/" + collectionRole + "/loads", collStats.getLoadCount());
	    	addStat(res, "collection/" + collectionRole + "/recreates", collStats.getRecreateCount());
	    	addStat(res, "collection/" + collectionRole + "/removes", collStats.getRemoveCount());
	    	addStat(res, "collection/" + collectionRole + "/update", collStats.getUpdateCount());
	    }
    }
    
	/**
	 * The stat value is hits plus misses; the notes hold hits padded to width 2, the ratio to two
	 * decimals, and puts. Example: hits=3, misses=1, puts=2 gives value 4 and notes "hits= 3,
	 * ratio=0.75, puts=2". With no accesses, the 0.0/0 division yields NaN, which is printed as
	 * "NaN".
	 */
	private void addCacheStat(List<ApplicationStat> stats, String statPrefix, long hits, long misses, long puts) {
	    long total = hits + misses;
	    double hitRatio = ((double) hits) / total;

	    addStat(stats, statPrefix + "accesses", hits + misses,
	    		String.format("hits=%2d, ratio=%.2f, puts=%d", hits, hitRatio, puts));
    }

	/**
	 * Convenience form that passes empty notes.
	 */
	private void addStat(List<ApplicationStat> stats, String statName, long count) {
		addStat(stats, statName, count, "");
	}

	/**
	 * The only place that applies the "hibernate/" prefix, so callers pass just the path after it.
	 */
	private void addStat(List<ApplicationStat> stats, String statName, long count, String notes) {
		stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/" + statName, count, notes));
	}

	private Statistics getStatistics() {
	    // getDelegate is cast to a Hibernate Session, so this works only when the JPA provider is
	    // Hibernate; any other delegate raises ClassCastException.
	    Session session = (Session) eMan.getDelegate();
	    SessionFactory factory = session.getSessionFactory();
	    return factory.getStatistics();
    }
}
