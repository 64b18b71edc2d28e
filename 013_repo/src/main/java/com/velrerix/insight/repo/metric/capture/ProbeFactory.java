package com.velrerix.insight.repo.metric.capture;

/**
 * A ProbeFactory is an object who can create new Probe's
 */
public interface ProbeFactory {
    /**
     * Creates a probe with the given name.
     */
    Probe createProbe(ProbeName name);
}
