package com.velrerix.insight.repo.metric.capture;

/**
 * A named probe that signals entry and exit.
 */
public interface Probe {
    ProbeName getName();

    /**
     * Called when aspects are entered
     */
    void enter();

    /**
     * Called when aspects have exited
     */
    void exit();

    /**
     * Sets the listener for the probe events.
     */
    void setEventListener(ProbeEventListener listener);
}
