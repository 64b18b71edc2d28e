package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.trace.TraceSource;

/**
 * Set by the collection of a request as the hint {@link #HINT_NAME} of the trace's root
 * frame, so that whoever names the trace's end point can hand the name key back to the
 * request (e.g. as a response header).
 */
public interface EndPointPopulator {
    /**
     * The hint is stored and looked up by this name, so both sides must use the same value.
     */
    String HINT_NAME = "endpoint-populator";

    void populateNameKey(String key, String nameKey);

    boolean containsNameKey(String key);

    TraceSource getTraceSource();
}
