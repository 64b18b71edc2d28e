package com.velrerix.insight.intercept.trace;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple generator of sequential trace ids backed by an AtomicLong.
 */
public class AtomicLongTraceIdGenerator implements TraceIdGenerator {
    private AtomicLong id = new AtomicLong();

    public AtomicLongTraceIdGenerator() {

    }

    public TraceId generateNextId() {
        // The first id is 1. addAndGet keeps ids unique across threads.
        return new TraceId(id.addAndGet(1));
    }
}
