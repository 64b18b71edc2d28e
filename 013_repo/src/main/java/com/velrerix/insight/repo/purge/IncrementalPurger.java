package com.velrerix.insight.repo.purge;

import com.velrerix.insight.util.time.Time;

/**
 * Batch sizes below 1 are rejected by the implementation with InsightRuntimeException.
 */
public interface IncrementalPurger {
    /**
     * Purge traces from the repo that are older than the given end time
     * @param endTime Time before which to purge traces
     * @param batchSize the maximum number of traces to delete
     * @return the number of traces actually deleted
     */
    public int purgeTraces(Time endTime, int batchSize);

    /**
     * Purge a number of traces from the repo -- starting with any trace
     * @param cacheMemorySizeThreshold the limit for the amount of memory the
     * repo should use for storing traces
     * @param batchSize the maximum number of traces to delete per purge
     * @return the number of traces actually deleted
     */
    public int purgeTracesToLimitMemory(long cacheMemorySizeThreshold, int batchSize);

    /**
     * Removes any resources that have no traces associated with them
     * @param batchSize the maximum number of resources to delete per purge
     * @return the number of resources removed from the database
     */
    public int purgeResources(int batchSize);

    /**
     * Remove all data before the supplied end time
     * @param endTime the latest date for which data should be deleted
     */
    public void purgeMetricData(Time endTime);
}
