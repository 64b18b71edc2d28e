package com.velrerix.insight.repo.metric.capture;

import java.util.List;
import java.util.Set;

/**
 * Captures Events by saving them to a list and returning them when requested.
 *
 * There is a lifecycle to an event aggregator.  It is started with {@link #start()}
 * and stopped with {@link #stop()}.
 */
public interface ProbeEventAggregator extends ProbeEventListener {
    /**
     * Starts and stops collecting events; isStopped reports which state the aggregator is in.
     */
    void start();
    void stop();

    boolean isStopped();

    List<ProbeEvent> getEvents();

    void clear();

    /**
     * Adds a source of probe events that will be aggregated.
     *
     * @param source probe event source
     */
    void addSource(ProbeEventSource source);

    /**
     * Returns whether the source was registered.
     */
    boolean removeSource(ProbeEventSource source);
    Set<ProbeEventSource> getSources();
}
