package com.velrerix.insight.repo.metric.capture;

import java.util.Collection;

/**
 * A ProbeContext is used to set up probe objects and event aggregators.
 *
 * It is obtained through {@link InsightCapture#getContext()}.
 */
public interface ProbeContext {
    /**
     * Only thread-local contexts exist.
     */
    enum Type {
        THREAD_LOCAL
    }

    Type getType();

    /**
     * @return existing or new Probe using the name
     */
    Probe getProbe(ProbeName name);
    /**
     * Returns the event aggregator registered under the given name.
     */
    ProbeEventAggregator getEventAggregator(ProbeEventAggregatorName name);

    Collection<Probe> getAllProbes();

    /**
     * Adds a listener to the probe named source
     */
    void addListener(ProbeEventSource source, ProbeEventListener listener);

    /**
     * Returns whether a listener was actually removed.
     */
    boolean removeListener(ProbeEventSource source, ProbeEventListener listener);
}
