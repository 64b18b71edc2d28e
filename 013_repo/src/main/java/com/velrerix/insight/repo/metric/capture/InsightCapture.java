/*
 * Returns the current ProbeContext from a ProbeContextRepository, which same-package code can
 * replace after construction through the setter.
 */
package com.velrerix.insight.repo.metric.capture;

public class InsightCapture {
    private ProbeContextRepository threadLocalRepo;

    public InsightCapture(ProbeContextRepository repo) {
        this.threadLocalRepo = repo;
    }

    void setProbeRepository(ProbeContextRepository repo) {
        this.threadLocalRepo =  repo;
    }

    public ProbeContext getContext() {
        return threadLocalRepo.get();
    }
}
