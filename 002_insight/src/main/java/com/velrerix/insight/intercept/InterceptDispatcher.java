/*
 * Contract through which InterceptConfiguration hands traces to registered listeners.
 */
package com.velrerix.insight.intercept;

import com.velrerix.insight.intercept.trace.Trace;

public interface InterceptDispatcher {
    void register(InterceptListener listener);

    boolean unregister(InterceptListener listener);

    void dispatchTrace(Trace trace);
}
