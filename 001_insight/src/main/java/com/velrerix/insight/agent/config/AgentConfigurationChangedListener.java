package com.velrerix.insight.agent.config;

/**
 * Used to be notified of changes to the agent run-time state.
 */
public interface AgentConfigurationChangedListener {
    /**
     * Called whenever there has been a change to the agent configuration parameters
     * @param runtimeState The {@link InsightAgentRuntimeState} to be applied
     */
    void configChanged(InsightAgentRuntimeState runtimeState);
}
