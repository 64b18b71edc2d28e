/*
 * Name type for event aggregators, with all behaviour inherited from AbstractName.
 */
package com.velrerix.insight.repo.metric.capture;

public class ProbeEventAggregatorName extends AbstractName {
    
    public ProbeEventAggregatorName(String name) {
        super(name);
    }
}
