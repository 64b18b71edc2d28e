package com.velrerix.insight.repo.metric.capture;

import org.aspectj.lang.Signature;

/**
 * Represents a {@link Probe} that needs more details (signature)
 * than just an indication that an enter and exit occurred
 */
public interface ProbeWithSignature extends Probe {
    /**
     * Records the method signature and arguments at entry.
     */
    void setEnterSignature(Signature sig, Object[] args);
}
