/*
 * Immutable bundle of a trace, its end point resource and whether errors occurred, handed to each
 * tag rule's findTags.
 */
package com.velrerix.insight.trace.tag;

import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.resource.EndPointAwareResource;

public class TraceTagRuleContext {
    private final Trace trace;
    private final EndPointAwareResource endPointResource;
    private final boolean hasError;

    public TraceTagRuleContext(Trace traceValue, EndPointAwareResource endpoint, boolean withErrors) {
        // Assigning inside the test sets each final field and checks it in one step. A null trace
        // or end point fails here, so rules can use both without null checks.
        if ((trace = traceValue) == null) {
            throw new IllegalArgumentException("No trace provided");
        }
        if ((endPointResource = endpoint) == null) {
            throw new IllegalArgumentException("No endpoint provided");
        }
        hasError = withErrors;
    }

    public Trace getTrace() {
        return trace;
    }

    public EndPointAwareResource getEndPointResource() {
        return endPointResource;
    }

    public boolean hasError() {
        return hasError;
    }
}
