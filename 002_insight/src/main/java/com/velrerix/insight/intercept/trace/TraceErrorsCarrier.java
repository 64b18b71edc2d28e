package com.velrerix.insight.intercept.trace;

import java.util.List;

/**
 * Carries the errors found in a trace.
 */
public interface TraceErrorsCarrier {
    /**
     * @return true while the errors are still to be found
     */
    boolean isTraceErrorAnalysisRequired();

    /**
     * Trace always returns null here and always reports analysis as still required.
     */
    List<TraceError> getErrors();
}
