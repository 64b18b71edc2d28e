package com.velrerix.insight.repo.metric.capture;

/**
 * Supported probe event types
 */
public enum ProbeEventType {
    BEFORE_ENTERED(BeforeEnteredProbeEvent.class ),
    AFTER_EXITED(AfterExitedProbeEvent.class);

    /**
     * The class argument is accepted but not stored.
     */
    ProbeEventType(Class<? extends ProbeEvent> clazz) {
        // the event class is not kept
    }


}
