package com.velrerix.insight.repo.purge;

import java.util.Date;

/**
 * Purges run one at a time through a single-thread executor. Completion times are recorded
 * separately for full and expired purges.
 */
public interface PurgeService {
    enum DataType { ALL_DATA }

    /**
     * Remove data older than the configured life-span and otherwise fulfilling
     * the configured criteria via a set of incremental purges
     * @return The number of deleted objects - may be an estimate if not all deleted objects
     * can be tracked by underlying implementation
     * @see #purgeAllData() for removing ALL data
     */
    int purgeExpiredData();

    /**
     * Remove all data via a set of incremental purges
     * @return The number of deleted objects - may be an estimate if not all deleted objects
     * can be tracked by underlying implementation
     * @see #purgeExpiredData() for removing only expired data over the configured max lifespan
     */
    int purgeAllData();

    /**
     * Returns null until the first purge of that kind finishes. The returned Date is a copy.
     */
    Date getLastFullPurge();
    Date getLastIncrementalPurge();
    void startPurgeAll();
    void startExpiredPurge();
    /**
     * True while a progress message is set, from the start of a purge until it ends.
     */
    boolean isPurging();
    String getPurgeProgress();
}
