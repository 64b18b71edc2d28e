package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.trace.Trace;

/**
 * Callers must handle a null result, which means no endpoint was found in the trace.
 */
public interface EndPointAnalyzer {
    /**
     * locate the endpoint measurement for the interaction captured in the Trace.
     * @param trace the trace to find the endpoint measurement for.
     * @return the endpoint measurement for the trace. if none was found, return null.
     */
    EndPointAnalysis locateEndPoint(Trace trace);
}
