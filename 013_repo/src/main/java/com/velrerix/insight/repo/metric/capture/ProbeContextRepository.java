package com.velrerix.insight.repo.metric.capture;

/**
 * Just a simple repository interface.  Hides the implementation details of which probe context
 * should be returned from the call to {@link #get()}
 */
public interface ProbeContextRepository {
    /**
     * Tells which kind of context get() returns.
     */
    public ProbeContext.Type getType();
    
    ProbeContext get();
}
