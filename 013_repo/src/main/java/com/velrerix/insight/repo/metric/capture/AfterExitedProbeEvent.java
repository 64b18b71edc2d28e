/*
 * Probe event whose type is always AFTER_EXITED, built from its source.
 */
package com.velrerix.insight.repo.metric.capture;

public class AfterExitedProbeEvent extends AbstractProbeEvent {
    public AfterExitedProbeEvent(ProbeEventSource source) {
        super(source, ProbeEventType.AFTER_EXITED);
    }
}
