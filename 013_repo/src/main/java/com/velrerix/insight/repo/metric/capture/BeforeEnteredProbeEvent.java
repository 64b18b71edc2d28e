/*
 * Probe event whose type is always BEFORE_ENTERED, built from its source.
 */
package com.velrerix.insight.repo.metric.capture;

public class BeforeEnteredProbeEvent extends AbstractProbeEvent {
    public BeforeEnteredProbeEvent(ProbeEventSource source) {
        super(source, ProbeEventType.BEFORE_ENTERED);
    }
}
