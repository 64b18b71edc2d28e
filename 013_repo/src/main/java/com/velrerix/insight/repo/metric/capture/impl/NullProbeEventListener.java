package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.ProbeEvent;
import com.velrerix.insight.repo.metric.capture.ProbeEventListener;

/**
 * A probe event listener that does nothing with the event
 */
public class NullProbeEventListener implements ProbeEventListener {
    /**
     * Stateless, so one shared instance serves every probe that has no listener yet.
     */
    public static final NullProbeEventListener INSTANCE = new NullProbeEventListener();
    

    @Override
    public void handleEvent(ProbeEvent event) {
        // DO NOTHING
    }
    
}
