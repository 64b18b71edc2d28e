package com.velrerix.insight.repo.trace;

import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.repo.trace.persist.PersistedTrace;

import java.util.Set;

/**
 * Data Access Operations on a trace
 */
public interface TraceDAO
{
    /**
     * Returns the trace
     * @param id the trace ID
     * @return the {@link PersistedTrace} or {@code null} if not found
     */
    PersistedTrace getTrace(TraceId id);
    /**
     * Store a trace
     * @param trace - the trace
     */
    void storeTrace(PersistedTrace trace);
    /**
     * Remove all trace data
     */
    void removeStoredData();
    /**
     * Returns the trace object with a given ID or null if not found
     * @param id - the trace ID to search for
     * @return the trace instance or null if not found
     */
    PersistedTrace findTrace(TraceId id);
    /**
     * Delete a trace
     * @param traceId - the id of the trace to delete
     */
    void deleteTrace(TraceId traceId);
    /**
     * Find traces older than a certain age.
     * @param seconds Age of the trace
     * @return Set of trace ids
     */
    Set<TraceId> findTraceCandidatesForAgeOut(int seconds);
    /**
     * Get the number of traces
     * @return the number of traces
     */
    int getCount();
    /**
     * Get the number of traces that exceed an allocation threshold
     * @param allocationThreshold memory allocated
     * @return the number of traces exceeding the threshold
     */
    int getCountExceedingMemoryThreshold(long allocationThreshold);
}
