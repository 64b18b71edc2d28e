/*
 * On each sync request the listener reads the active agents and the repository's desired settings.
 * It packs them with this server's name and label into a single SyncAgentConfigCollectionData. It
 * then passes that same message to each transport in list order.
 */
package com.velrerix.insight.dashboard;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.agent.ActiveAgent;
import com.velrerix.insight.repo.agent.AgentRepo;
import com.velrerix.insight.repo.agent.SyncAgentsRequestEvent;
import com.velrerix.insight.util.KeyValPair;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * Answers the repository's request to sync the agents: the settings it wants for all agents and for
 * each one, the exclusions and the advised trace rate go to every transport, which hands them to its
 * agents (over JMX at once, over HTTP with the reply to the agent's next message).
 */
public class AgentConfigSyncer implements ApplicationListener<SyncAgentsRequestEvent> {
    private final Log log = LogFactory.getLog(getClass());
    private final AgentRepo repo;
    private final List<CollectionDataTransport> transports;

    /**
     * Spring supplies the repository, and every CollectionDataTransport bean as the list.
     */
    @Autowired
    public AgentConfigSyncer(AgentRepo agentRepo, List<CollectionDataTransport> dataTransports) {
        repo = agentRepo;
        transports = dataTransports;
    }

    @Override
    public void onApplicationEvent(SyncAgentsRequestEvent event) {
        Map<ServerName, Collection<KeyValPair<CollectionSettingName, Serializable>>> locals = new HashMap<>();
        for (ActiveAgent agent : repo.getActiveAgents()) {
            // The collection starts as null and grows through KeyValPair.addPair, so an agent with
            // no desired settings leaves null as its map value.
            Collection<KeyValPair<CollectionSettingName, Serializable>> settings = null;
            for (Map.Entry<CollectionSettingName, Serializable> setting : agent.getDesiredCollectionSettings().entrySet()) {
                settings = KeyValPair.addPair(settings, setting.getKey(), setting.getValue());
            }
            // The map is keyed by server name, so when two active agents report the same server,
            // the later agent's settings replace the earlier.
            locals.put(agent.getServer().getServer(), settings);
        }

        DispatcherContext context = DispatcherContext.getInstance();
        // Only the names of the desired exclusions are sent, not their values, and the last
        // argument is always an empty map.
        SyncAgentConfigCollectionData message = new SyncAgentConfigCollectionData(context.getServerName(), context.getServerLabel(),
                repo.getDesiredTraceFilterExclusions().keySet(), repo.calculateTracesPerAgent(),
                repo.getDesiredCollectionSetting(), locals, Collections.<String, Serializable>emptyMap());
        for (CollectionDataTransport transport : transports) {
            // Each send is guarded on its own, so a failing transport is logged at warn and the
            // rest are still tried; no failure reaches the event publisher.
            try {
                transport.sendCollectedData(message);
            } catch (Exception e) {
                log.warn("onApplicationEvent(" + transport + ") failed (" + e.getClass().getSimpleName() + ") to send " + message + ": " + e.getMessage());
            }
        }
    }
}
