package com.velrerix.insight.intercept.endpoint;

/**
 * Carries the end point found for a trace: null while it is still to be found.
 */
public interface EndPointAnalysisCarrier {
    /**
     * Null until the end point is found, so callers must check.
     */
    EndPointAnalysis getEndpoint();
}
