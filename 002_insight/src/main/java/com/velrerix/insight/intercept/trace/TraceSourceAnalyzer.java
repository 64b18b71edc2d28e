package com.velrerix.insight.intercept.trace;

/**
 * Null means unknown. That differs from NONE, which means no source was found.
 */
public interface TraceSourceAnalyzer {
    /**
     * @param root the root frame of a trace
     * @return the trace's source - null if this analyzer cannot tell
     */
    TraceSource getTraceSource(Frame root);
}
