/*
 * Callback interface that receives probe events through handleEvent.
 */
package com.velrerix.insight.repo.metric.capture;

public interface ProbeEventListener {
    void handleEvent(ProbeEvent evt);
}
