/*
 * Name type identifying a probe, with behaviour inherited from AbstractName.
 */
package com.velrerix.insight.repo.metric.capture;

public class ProbeName extends AbstractName {
    public ProbeName(String name) {
        super(name);
    }
}
