/*
 * Contract for a runnable heartbeat source that can be started, stopped and told of configuration
 * changes.
 */
package com.velrerix.insight.agent;

import com.velrerix.insight.agent.config.AgentConfigurationChangedListener;

public interface AgentHeartbeatProvider extends Runnable, AgentConfigurationChangedListener {
    void start() throws Exception;

    boolean isRunning();

    void stop() throws Exception;
}
