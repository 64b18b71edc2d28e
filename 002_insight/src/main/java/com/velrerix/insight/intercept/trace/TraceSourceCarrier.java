package com.velrerix.insight.intercept.trace;

/**
 * Carries the source of a trace.
 */
public interface TraceSourceCarrier {
    /**
     * @return true while the source is still to be found
     */
    boolean isTraceSourceAnalysisRequired();

    /**
     * Null while analysis is still required. It may be NONE once the source was looked for.
     */
    TraceSource getTraceSource();
}
