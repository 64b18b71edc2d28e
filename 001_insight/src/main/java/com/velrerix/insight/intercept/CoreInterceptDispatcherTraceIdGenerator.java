/*
 * Produces trace IDs by passing each request to an AgentTraceIdGenerator. That generator is built
 * on the first request from the server name in DispatchConfiguration, so the configuration is read
 * at first use and not when this object is created.
 */
package com.velrerix.insight.intercept;

import com.velrerix.insight.agent.AgentTraceIdGenerator;
import com.velrerix.insight.agent.dispatch.DispatchConfiguration;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceIdGenerator;

/**
 * Trace ID generator lazily bound to the agent's configured server name.
 */
public class CoreInterceptDispatcherTraceIdGenerator implements TraceIdGenerator {
    private volatile TraceIdGenerator generator;

    @Override
    public TraceId generateNextId() {
        return resolveGenerator().generateNextId();
    }

    /**
     * Once the field is set, the server name it was built with stays fixed, and later
     * configuration changes do not reach the IDs it generates.
     */
    TraceIdGenerator resolveGenerator() {
        if (generator == null) {
            DispatchConfiguration dispatchConfig = DispatchConfiguration.getInstance();
            ServerName agentName = dispatchConfig.getServerName();
            generator = new AgentTraceIdGenerator(agentName);
        }
        return generator;
    }
}
