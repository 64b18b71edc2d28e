package com.velrerix.insight.intercept.trace;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple generator of sequential trace ids backed by an AtomicLong.
 */
public class AtomicLongTraceIdGenerator implements TraceIdGenerator {
    private AtomicLong id = new AtomicLong();
    private String prefix = "";

    public AtomicLongTraceIdGenerator() {

    }

    /**
     * Ids become "source-count", or "source-random-count" with random bits, which keep the ids of a
     * restarted source apart from those it gave before.
     * @param startValue the count before the first id
     */
    public AtomicLongTraceIdGenerator(String source, boolean generateRandomBits, long startValue) {
        prefix = source + "-" + (generateRandomBits ? Long.toHexString(new SecureRandom().nextLong()) + "-" : "");
        id.set(startValue);
    }

    public TraceId generateNextId() {
        // The first count is one past the start value (1 by default). addAndGet keeps ids unique across threads.
        return TraceId.valueOf(prefix + id.addAndGet(1));
    }
}
