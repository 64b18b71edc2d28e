package com.velrerix.insight.repo.purge;

import com.velrerix.insight.util.time.Time;

/**
 * The result is ignored by IncrementalPurgerImpl, so metric deletions never count toward the
 * totals it reports.
 */
public interface PurgeableMetricDataRepo {
    /**
     * Purge all time-series data before a given date
     * @param endTime the oldest time to spare the axe
     * @return true if anything was actually deleted
     */
    boolean purgeBefore(Time endTime);
}
