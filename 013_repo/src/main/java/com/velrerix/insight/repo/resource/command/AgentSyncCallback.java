package com.velrerix.insight.repo.resource.command;

/**
 * Callback to be notified when the agents need to be synced.
 */
public interface AgentSyncCallback {

    void agentsNeedSync();
}
