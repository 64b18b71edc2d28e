package com.velrerix.insight.repo.metric.capture;

import org.aspectj.lang.Signature;

/**
 * This is used to capture details of an aspect
 * outside of the capture system
 */
public interface HasSignature {
    /**
     * Get the signature for a method
     */
    Signature getSignature();


    /**
     * Get the values for the arguments to the join point.
     */
    Object[] getArgs();
}
