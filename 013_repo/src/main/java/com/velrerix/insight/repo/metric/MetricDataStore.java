package com.velrerix.insight.repo.metric;

import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;
import com.velrerix.insight.util.time.Time;

/**
 * Stores and retrieves ccells.
 */
public interface MetricDataStore {
    /**
     * Looks up the cell stored at an address with time.
     */
    CCell get(InsightCAddressWithTime addr);

    void put(InsightCAddressWithTime addr, CCell cell);

    /**
     * Delete all stored data with a time stamp before a certain date
     */
    boolean purgeBefore(Time time);

    /**
     * Removes all stored data regardless of time.
     */
    boolean purgeAllWhoBeDamned();
}
