package com.velrerix.insight.intercept.trace;

/**
 * Ids must stay unique, because Trace equality compares nothing but its id.
 */
public interface TraceIdGenerator {
    /**
     * @return an id no earlier call returned
     */
    TraceId generateNextId();
}
