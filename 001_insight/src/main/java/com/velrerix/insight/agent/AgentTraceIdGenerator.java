/*
 * Trace id generator keyed by a required server name, defaulting to random bits and a start value
 * of zero.
 */
package com.velrerix.insight.agent;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.AtomicLongTraceIdGenerator;

public class AgentTraceIdGenerator extends AtomicLongTraceIdGenerator {
    public AgentTraceIdGenerator(ServerName serverKey) {
        this(serverKey, true);
    }

    public AgentTraceIdGenerator(ServerName serverKey, boolean generateRandomBits) {
        this(serverKey, generateRandomBits, 0L);
    }

    public AgentTraceIdGenerator(ServerName serverKey, boolean generateRandomBits, long startValue) {
        // The super call must come first, so a null key is passed on as an empty string and then
        // rejected right after.
        super((serverKey == null) ? "" : serverKey.toString(), generateRandomBits, startValue);
        if (serverKey == null) {
            throw new IllegalArgumentException("No server specified");
        }
    }
}
