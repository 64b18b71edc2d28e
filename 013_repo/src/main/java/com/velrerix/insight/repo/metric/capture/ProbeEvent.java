/*
 * An event raised by a probe, giving its type and source.
 */
package com.velrerix.insight.repo.metric.capture;

public interface ProbeEvent {
    ProbeEventType getType();
    Probe getProbe();
    ProbeEventSource getSource();
}
