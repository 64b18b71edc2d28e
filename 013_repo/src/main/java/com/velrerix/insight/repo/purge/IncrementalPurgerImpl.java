/*
 * Deletes stored data in bounded batches. It removes traces older than a cutoff, random traces
 * while trace memory is over a threshold, resources that no remaining trace refers to, and all
 * metric data before a cutoff. The three batch methods check the batch size and hand deletion to a
 * repository. They return how many objects were removed, so a caller can repeat them until a call
 * returns zero. All public methods are synchronized on the instance, and the class-level
 * @Transactional covers purgeMetricData, which has no annotation of its own.
 */
package com.velrerix.insight.repo.purge;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.exception.InsightRuntimeException;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.time.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of the {@link IncrementalPurger} that permits removing data from the repository
 */
@InsightComponent
@Transactional
public class IncrementalPurgerImpl implements IncrementalPurger {
    private final Logger      log          =    LoggerFactory.getLogger(getClass());
    /**
     * Repositories set once in the constructor; apart from the logger they are the only state, so
     * every call works from what the repositories hold at that moment.
     */
    private final TraceRepo                     traceRepo;
    private final ResourceRepo                  resourceRepo;
    private final PurgeableMetricDataRepo       metricDataRepo;

     @Autowired
	public IncrementalPurgerImpl(TraceRepo repoTrace, ResourceRepo repoResource, PurgeableMetricDataRepo repoMetricData) {
    	 traceRepo = repoTrace;
    	 resourceRepo = repoResource;
    	 metricDataRepo = repoMetricData;
     }
	    
	/*
	 * (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.IncrementalPurger#purgeTraces(com.velrerix.insight.util.time.Time, int)
	 */
	@SuppressWarnings("boxing")
	@Override
    @Transactional(readOnly = false)
	public synchronized int purgeTraces(Time endTime, int batchSize) {
	    // A batch size of zero or less throws InsightRuntimeException before any repository call;
	    // for example, batchSize 0 fails with a message ending "Currently the batchSize is: 0".
	    assertBatchSize("PurgeTraces", "Trace", batchSize);
	    if (log.isDebugEnabled()) {
	        log.debug("Performing Incremental Purge of up to " + batchSize + " Traces before " + endTime.asDate());
	    }
        // The repository returns the number of traces removed, and a result of 0 is the stop
        // condition for callers that loop over batches.
        int objectsDeleted = traceRepo.removeTraces(endTime, batchSize);
        if (objectsDeleted > 0) {
            log.info("Completed incremental purge of " + objectsDeleted + " traces.");
        }
        return objectsDeleted;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.IncrementalPurger#purgeTracesToLimitMemory(long, int)
	 */	
	@Override
    @Transactional(readOnly = false)
	public synchronized int purgeTracesToLimitMemory(long memoryThresholdBytes, int batchSize) {
        assertBatchSize("PurgeTracesToLimitMemory", "Trace", batchSize);
        if (log.isDebugEnabled()) {
            log.debug("Performing Incremental Purge of up to " + batchSize + " random Traces, if total Trace memory " +
                          "exceeds " + memoryThresholdBytes + " bytes");
        }

        // randomly remove up to one batch of traces if the memory footprint is too large
		final int objectsDeleted = traceRepo.removeRandomTracesToLimitMemory(memoryThresholdBytes, batchSize);
        // The info line is written only when something was removed, so passes that delete nothing
        // log only at debug level.
        if (objectsDeleted > 0) {
            log.info("Completed incremental purge of " + objectsDeleted + " random Traces");            
        }
		return objectsDeleted;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.IncrementalPurger#purgeResources(int)
	 */
	@SuppressWarnings("boxing")
	@Override
    @Transactional(readOnly = false)	
	public synchronized int purgeResources(int batchSize) {
	    assertBatchSize("PurgeResources", "Resource", batchSize);
	    if (log.isDebugEnabled()) {
	        log.debug("Performing Incremental Purge of up to " + batchSize + " Resources");
	    }
		
        int objectsDeleted = 0;
        // Candidates are recomputed on every call, so resources removed by an earlier batch, or
        // still referenced by surviving traces, drop out of the next list.
        List<ResourceKey> resourcesToDelete = findResourcesToDelete();
        // When there are no candidates this returns 0 at once, which ends a caller's repeat loop.
        if (ListUtil.size(resourcesToDelete) <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("No candidate resources to purge");
            }
            return objectsDeleted;
        }

        // Keys are visited in the order findResourcesToDelete built them.
        for (ResourceKey key : resourcesToDelete) {
            try {
                resourceRepo.removeResource(key);
                objectsDeleted++;
            } catch (RuntimeException e) {
                log.warn("Failed (" + e.getClass().getSimpleName() + ")" + 
                         " to purge resource=" + key + ": " + e.getMessage());
                continue;
            }

            // The limit is checked only after a successful delete. With batchSize 3 and candidates
            // a, b, c, d where b fails, a, c and d are removed and 3 is returned.
            if (objectsDeleted >= batchSize) {
                log.info("Completed batch purge of " + objectsDeleted + " resources out of " +     resourcesToDelete.size());
                if (log.isDebugEnabled()) {
                    log.debug("Purged batch: " + resourcesToDelete.subList(0, objectsDeleted));
                }
                return objectsDeleted;
            }
        }

        // Reaching here means every candidate was tried and fewer than batchSize deletes
        // succeeded.
        if (objectsDeleted > 0) {
            log.info("Completed incremental purge of " + objectsDeleted + " resources");
            if (log.isDebugEnabled()) {
                log.debug("Purged completely: " + resourcesToDelete);
            }
        }
		return objectsDeleted;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.velrerix.insight.repo.purge.IncrementalPurger#purgeMetricData(com.velrerix.insight.util.time.Time)
	 */	
	@Override
	public synchronized void purgeMetricData(Time endTime) {
        if (log.isDebugEnabled()) {
            log.debug("Purging all metric data before " + endTime.asDate());
        }
		// Unlike the trace and resource purges, this takes no batch size and returns no count:
		// everything before endTime goes in one repository call.
		metricDataRepo.purgeBefore(endTime);        
	}
	
	private List<ResourceKey> findResourcesToDelete() {
		// Resources that at least one stored trace still refers to; their keys decide what
		// survives.
		final Set<Resource> resourcesWithTraces = traceRepo.findResourcesWithTraces();
		List<Resource> allResources = new ArrayList<Resource>(resourceRepo.findAllResources());
		// Sorting with the dependency comparator and then reversing gives the candidate keys the
		// reverse of that comparator's order.
		Collections.sort(allResources, ResourceUtil.DependencyComparator.INSTANCE);
		Collections.reverse(allResources);
		
		// The removal list starts as the key of every resource and is then narrowed.
		List<ResourceKey> keysToRemove = ResourceUtil.getKeys(allResources);
		Set<ResourceKey> keysToKeep = new HashSet<ResourceKey>();
		
		// Build bottom up to keep children out of keep set
		for (Resource r : resourcesWithTraces) {
			// Every key that getHierarchyKeys returns for a traced resource is kept, so related
			// resources survive even when they have no traces of their own.
			keysToKeep.addAll(ResourceUtil.getHierarchyKeys(r));
		}
		
		// removeAll keeps the order of the remaining keys; for example, [c, b, a] minus the kept
		// set {b} gives [c, a].
		keysToRemove.removeAll(keysToKeep);
		return keysToRemove;
	}
	
    private static void assertBatchSize(String myName, String thing, int batchSize) {
        if (batchSize < 1) {
            throw new InsightRuntimeException(myName + " should be configured to delete at least "
                                                  + "one " + thing + " per batch.  Currently the batchSize is: " + batchSize);
        }     
    }
}
