/*
 * Runs data purges on a single low-priority background thread and tracks their status for other
 * threads. A purge halts command processing and clears the Hibernate cache. It then removes metric
 * data and repeats each incremental purger call until one removes nothing: old traces, traces over
 * the memory limit, then unreferenced resources. Finally it clears the cache again and resumes
 * processing. Expired purges end at now minus the configured expiry, while full purges use a
 * far-off end time. The progress text and last-purge dates are shared under STATUS_LOCK, and a
 * non-null progress string marks a purge in progress.
 */
package com.velrerix.insight.repo.purge;

import com.velrerix.insight.annotation.InsightService;
import com.velrerix.insight.command.CommandService;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.repo.persist.HibernateCachePurgeableRepo;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

@InsightService
public class PurgeServiceImpl implements PurgeService, DisposableBean {

	private final Logger                  	    log                   = LoggerFactory .getLogger(getClass());
	/**
	 * Stamped when a purge finishes; the getters hand out copies, so callers cannot change the
	 * stored dates.
	 */
	private volatile Date 						lastFullPurge;
	private volatile Date                       lastIncrementalPurge;
    private final IncrementalPurger             incrementalPurger;
    /**
     * Configured expiry age in milliseconds; expired purges subtract it from the current time.
     */
    private final Time                          defaultMSAged;
    private final int                           defaultTraceBatchSize;
    private final long                          defaultTraceMemoryThreshold;

    private final int                           defaultResourceBatchSize;
    private final ThreadPoolExecutor      	    executor;
    private final CommandService                cmdSrv;
    private final HibernateCachePurgeableRepo   hiberCache;
    private final NanoTimeService               timeSvc;
    /**
     * Non-null from the first progress update until the purge ends; read and written only under
     * STATUS_LOCK.
     */
    private String                              purgeProgress;
    private final Object                        STATUS_LOCK = new Object();
    
    @Autowired
	public PurgeServiceImpl(IncrementalPurger purger, InsightConfig config, CommandService cmdService, HibernateCachePurgeableRepo hibernateCache, NanoTimeService timeService) {
		incrementalPurger = purger;
		defaultMSAged = Time.inMillis(config.getDataExpiryMS());
		defaultTraceBatchSize = config.getDataPurgeTraceBatchSize();
		defaultTraceMemoryThreshold = config.getMaxTraceMemory();
		defaultResourceBatchSize = config.getDataPurgeResourceBatchSize();
		cmdSrv = cmdService;
		hiberCache = hibernateCache;
		timeSvc = timeService;
		executor = getExecutor();
	}
	
	/**
	 * Lets a purge under way finish, then ends the worker thread: not a daemon, it would keep the
	 * JVM from exiting.
	 */
	@Override
	public void destroy() {
		executor.shutdown();
	}

	/**
	 * With one core thread, one maximum thread and an unbounded queue, submitted purges wait and
	 * run one after another; the keep-alive does not retire the core thread because core timeout
	 * is never enabled.
	 */
	private static ThreadPoolExecutor getExecutor() {
		//  1 thread, 60sec timeout
		return new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new LowPriorityThreadFactory());		
	}

	private static class LowPriorityThreadFactory implements ThreadFactory {
        public LowPriorityThreadFactory() {
        	super();
        }
	
        @Override
		public Thread newThread(Runnable r) {
			// Placed in the calling thread's group and named "purgeThread" so it can be recognised
			// in thread dumps.
			Thread t = new Thread(Thread.currentThread().getThreadGroup(), r, "purgeThread");
			t.setDaemon(false);
			t.setPriority(Thread.MIN_PRIORITY);    // lowest priority
			return t;
		}
        
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#purgeExpiredData()
	 */
	@Override
    public synchronized int purgeExpiredData() {
        // For example, an expiry of 86400000 ms gives an end time one day before the current time.
        Time endTime = timeSvc.nowNanoTime().minus(defaultMSAged);  
        int totalDeleted = 0;
        try {
            setPurgeProgress("Starting purge of data older than " + endTime.asDate());
            totalDeleted = purgeData(endTime);
        } finally {
            // This runs in finally, so progress is cleared and lastIncrementalPurge is stamped
            // even if the purge throws, and isPurging then returns false.
            endIncrementalPurgeProgress();
        }
        return totalDeleted;
	}

    /*
     * @return The maximum purge end time for a full data purge. Currently
     * set to {@link Integer#MAX_VALUE} seconds. 
     */
    Time getMaximumPurgeEndTime() {
        // A very late end time, so the purge covers all data timestamped before 2147483647
        // seconds.
        return Time.inSeconds(Integer.MAX_VALUE);
    }

	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#purgeAllData()
	 */
	@Override
    public synchronized int purgeAllData() {
        log.info("Purging all data.  The incremental purger will remove all traces, resources, and metric data");
        final Time endTime= getMaximumPurgeEndTime();
        int totalDeleted = 0;
        setPurgeProgress("Starting purge of all data up to " + endTime.asDate());
        try {
            totalDeleted = purgeData(endTime);
            setPurgeProgress("Purging all metric data");
        } finally {
            // A full purge records lastFullPurge, not lastIncrementalPurge, and clears progress
            // even when it fails.
            endAllPurgeProgress();
        }
        return totalDeleted;
	}

	public synchronized int purgeData(Time endTime) {
	    // Processing stays halted for the whole purge, and the finally block resumes it even when
	    // a step throws.
	    cmdSrv.haltProcessing();
	    
	    try {
	        // Cache failures are only logged, so the purge carries on without a cleared cache.
	        safelyClearHibernateCache();
	        int totalDeleted = 0;
            // Resources come last because findResourcesToDelete keeps only resources that the
            // traces surviving the two trace steps still refer to.
            incrementalPurger.purgeMetricData(endTime);
            totalDeleted += purgeTracesOlderThan(endTime);
            totalDeleted += purgeTracesToLimitMemory();
            totalDeleted += purgeResources();
            
            // Cleared again after the deletions, since cached entries may refer to rows that no
            // longer exist.
            safelyClearHibernateCache();
            return totalDeleted;
	    } finally {
	        cmdSrv.continueProcessing();
	    }
	}
	
	private int purgeTracesToLimitMemory() {
        int deleted;
        int totalDeleted = 0;
	    // Repeats until one call removes nothing; each call checks the memory threshold again
	    // before deleting.
	    do {
            deleted = incrementalPurger.purgeTracesToLimitMemory(defaultTraceMemoryThreshold, defaultTraceBatchSize);
            totalDeleted += deleted;
            // The count is local to this step, so the progress text starts again from zero in each
            // step of a purge.
            setPurgeProgress("Removed " + totalDeleted + " objects. ");
	    } while (deleted > 0);
	    
	    return totalDeleted;
	}
	
	private int purgeTracesOlderThan(Time endTime) {
        int deleted;
        int totalDeleted = 0;
        // With 250 expired traces and a batch size of 100, the calls remove 100, 100, 50 and then
        // 0, which ends the loop with 250.
        do {
            deleted = incrementalPurger.purgeTraces(endTime, defaultTraceBatchSize);
            totalDeleted += deleted;
            setPurgeProgress("Removed " + totalDeleted + " objects. ");
        } while (deleted > 0);
        return totalDeleted;
	}

	private int purgeResources() {
        int deleted;
        int totalDeleted = 0;
        do {
            // Each call rebuilds the candidate list, so the loop ends once no unreferenced
            // resource can be deleted.
            deleted = incrementalPurger.purgeResources(defaultResourceBatchSize);
            totalDeleted += deleted;
            setPurgeProgress("Removed " + totalDeleted + " objects. ");
        } while (deleted > 0);
        return totalDeleted;
	}
	
	private void safelyClearHibernateCache() {
	    try {
	        hiberCache.removeStoredData();
	    } catch (Exception e) {
            log.error("Error clearing hibernate cache", e);            
        }
	}

	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#startPurgeAll()
	 */
	@Override
    public void startPurgeAll() {
	    // Queued with no check for a purge in progress, so it runs after any queued or running
	    // purge.
	    executor.execute(new Runnable() {
	        @Override
            public void run() {
	            purgeAllData();
	        }
	    });	    
	}

	/* (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#startExpiredPurge()
	 */
	@Override
    public void startExpiredPurge() {
	    // If the purge thread is busy, the expired purge is skipped rather than queued, so
	    // repeated scheduled requests do not pile up.
	    if (executor.getActiveCount() > 0) {
	        log.warn("There are existing purge tasks waiting to execute. The purge could be taking longer " +
	                "than the request interval. Cancelling the purge of expired data. Current progress: [ " + getPurgeProgress() + " ]");
	    } else {
	        executor.execute(new Runnable() {
	            @Override
                public void run() {
	                purgeExpiredData();
	            }
	        });   
	    }
	}

	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#getLastIncrementalPurge()
	 */
	@Override
    public Date getLastIncrementalPurge() {
	    synchronized (STATUS_LOCK) {
    		if (lastIncrementalPurge != null) {
    			// A copy is returned so that changes made by the caller do not alter the recorded
    			// time.
    			return new Date(lastIncrementalPurge.getTime());
    		} else {
    			return null;
    		}
	    }
	}

	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#getLastFullPurge()
	 */
	@Override
    public Date getLastFullPurge() {
	    synchronized (STATUS_LOCK) {
    		if (lastFullPurge != null) {
    			return new Date(lastFullPurge.getTime());
    		} else {
    			return null;
    		}
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#isPurging()
	 */
	@Override
    public boolean isPurging() {
	    synchronized (STATUS_LOCK) {
	        // True between the first setPurgeProgress call and the end method that clears the
	        // progress.
	        return (purgeProgress != null);
	    }
	}
	
	private void endAllPurgeProgress() {
	    synchronized (STATUS_LOCK) {
	        purgeProgress = null;
	        lastFullPurge = new Date();
	    }
	}
	
	private void endIncrementalPurgeProgress() {
        synchronized (STATUS_LOCK) {
            purgeProgress = null;
            lastIncrementalPurge = new Date();
        }
	}
	
	private void setPurgeProgress(String progress) {
        synchronized (STATUS_LOCK) {
            // Written by the purge thread and read by status callers; the lock keeps the progress
            // text and the last-purge dates consistent with each other.
            purgeProgress = progress;
        }
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.PurgeService#getPurgeProgress()
	 */
	@Override
	public String getPurgeProgress() {
	    synchronized (STATUS_LOCK) {
	        return purgeProgress;
	    }
	}
}
