package com.velrerix.insight.intercept.trace;

import java.util.List;

/**
 * Callers must treat a null result the same as an empty list.
 */
public interface TraceErrorAnalyzer {
    /**
     * @return the errors found in the trace - empty or null if none
     */
    List<TraceError> locateErrors(Trace trace);
}
