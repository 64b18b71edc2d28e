/*
 * Callback through which a registered listener receives each dispatched trace.
 */
package com.velrerix.insight.intercept;

import com.velrerix.insight.intercept.trace.Trace;

public interface InterceptListener {
    void handleTraceDispatch(Trace trace);
}
