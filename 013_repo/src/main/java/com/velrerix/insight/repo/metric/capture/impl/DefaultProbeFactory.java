/*
 * Creates a new SimpleProbe for each requested name and keeps no record of the probes it has made.
 */
package com.velrerix.insight.repo.metric.capture.impl;

import com.velrerix.insight.repo.metric.capture.Probe;
import com.velrerix.insight.repo.metric.capture.ProbeFactory;
import com.velrerix.insight.repo.metric.capture.ProbeName;

/**
 * Creates simple probes by name
 */
public class DefaultProbeFactory implements ProbeFactory {

    @Override
    public Probe createProbe(ProbeName name) {
        return new SimpleProbe(name);
    }

}
