/*
 * Unchecked exception for a trace that is added twice; it puts the trace's application name and id
 * into its message and keeps both for callers to read.
 */
package com.velrerix.insight.repo.trace.impl;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;

public class DuplicateTraceException extends RuntimeException {

    private static final long serialVersionUID = -6177427945600450137L;

    private ApplicationName appName;
    private TraceId traceId;
    
    public DuplicateTraceException(Trace trace) {
        // The trace must be non-null, since its getters are called before any field is set.
        super("Unable to add a trace which has already been added (app=" + trace.getAppName() +
                ", traceId=" + trace.getId() + ")");
        this.appName = trace.getAppName();
        this.traceId = trace.getId();
    }

    public ApplicationName getApplicationName() {
        return appName;
    }

    public TraceId getTraceId() {
        return traceId;
    }
}
