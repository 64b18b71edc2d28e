/*
 * Records agent heartbeats in the agent repository, tracks the largest heartbeat interval any
 * agent has reported, and prunes a shared server-resource resolver cache of entries not accessed
 * recently. Heartbeat data arriving over transport is resolved to a cached ServerResource and
 * stamped with the current time. It is then passed to handleHeartbeat and followed by a time-gated
 * prune that uses the same timestamp. Prune timing depends on maxHeartbeatInterval, which only
 * rises, and lastPruneTimestamp, which starts at construction time. Active-agent change events
 * either evict the listed pruned servers from the resolver or, when none are listed, trigger the
 * time-based prune.
 */
package com.velrerix.insight.repo.agent.command;

import com.velrerix.insight.agent.command.AgentHeartbeatCommand;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.data.HeartbeatCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.agent.AgentRepo;
import com.velrerix.insight.repo.agent.ChangeActiveAgentsEvent;
import com.velrerix.insight.repo.agent.PrunedActiveAgentsEvent;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.trace.analysis.ServerResourceResolver;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.time.SystemNanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;

@InsightComponent
public class AgentHeartbeatProcessor extends AbstractProcessor<AgentHeartbeatCommand> {
    private AgentRepo repo;
    private final TimeService timeService;
    /**
     * Largest interval reported so far; it stays 0 until a heartbeat with non-null runtime state
     * arrives, and while it is 0 no pruning happens at all.
     */
    private volatile long maxHeartbeatInterval;
    /**
     * Starts at construction time, so the first prune needs more than eight intervals to pass
     * after construction, not after the first heartbeat.
     */
    private volatile long lastPruneTimestamp;

    /**
     * Package-private convenience constructor that takes the time from the system time service
     * singleton.
     */
    AgentHeartbeatProcessor(AgentRepo agentRepo) {
        this(agentRepo, SystemNanoTimeService.getInstance());
    }

    @Autowired
    public AgentHeartbeatProcessor(AgentRepo agentRepo, TimeService svcTime) {
        super(AgentHeartbeatCommand.class);
        this.repo = agentRepo;
        this.timeService = svcTime;
        this.lastPruneTimestamp = svcTime.nowMillis();
    }

    /**
     * @return Max. received agent heartbeat interval so far (0 if none)
     */
    public long getMaxHeartbeatInterval() {
        return maxHeartbeatInterval;
    }

    /**
     * @return Timestamp (MSec.) of last prune execution
     */
    public long getLastPruneTimestamp() {
        return lastPruneTimestamp;
    }
    
    /**
     * Heartbeat payloads go through the resolver path using the default resolver; any other
     * payload is left to the superclass handling.
     */
    @Override
    protected void handleData(CollectionDataTransport transport, Serializable data, ClassLoader threadLoader, ClassLoader myLoader) {
        if (data instanceof HeartbeatCollectionData) {
            handleHeartbeatCollectionData((HeartbeatCollectionData) data, ServerResourceResolver.getDefaultResolver());
        } else {
            super.handleData(transport, data, threadLoader, myLoader);
        }
    }

    /**
     * Unlike the transport path, this deprecated path does not resolve the server, does not stamp
     * its last access time, and does not prune the resolver cache.
     */
    @Override
    @Deprecated
    public void executeCommand(AgentHeartbeatCommand command) {
        handleHeartbeat(command.getServerResource(), command.getBeat(),
                    command.getTimeStampMS(), command.getConfig());
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ChangeActiveAgentsEvent) {
            ServerResourceResolver resolver=ServerResourceResolver.getDefaultResolver();
            if (resolver == null)
                return;
            
            // A pruned-agents event supplies the servers to evict; any other change event yields
            // an empty list, which falls through to the time-gated prune below.
            Collection<? extends ServerResource>    servers;
            if (event instanceof PrunedActiveAgentsEvent) {
                servers = ((PrunedActiveAgentsEvent) event).getPrunedServers();
            } else {
                servers = Collections.emptyList();
            }

            if (ListUtil.size(servers) <= 0) {
                pruneResolverCache(resolver, timeService.nowMillis());
            } else {
                // Eviction is by server name; names not in the cache come back as null and are
                // skipped quietly.
                for (ServerResource s : servers) {
                    ServerName name = s.getServer();
                    ServerResource r = resolver.remove(name);
                    if ((r != null) && log.isDebugEnabled()) {
                        log.debug("onApplicationEvent(" + r.getLabel() + ") removed from resolver cache");
                    }
               }
            }
        } else {
            super.onApplicationEvent(event);
        }
    }

    protected void handleHeartbeat(ServerResource server, int beatCount, long timestampMS,
            InsightAgentRuntimeState state) {
        log.info("Received heartbeat from agent, " + server);
        // The repo is marked on every heartbeat, even when state is null; only the interval
        // tracking below depends on state.
        repo.mark(server, beatCount, Time.inMillis(timestampMS), state);
        // Make sure max. heartbeat is up-to-date
        if (state != null) {
            long    intervalValue=state.getHeartbeatInterval();
            // The maximum only rises, so an agent that lowers its interval does not shorten the
            // prune window; reports of 30000 then 10000 leave it at 30000.
            if (maxHeartbeatInterval < intervalValue) {
                maxHeartbeatInterval = intervalValue;
                log.info("handleHeartbeat(" + server.getLabel() + ") updated max. interval: " + intervalValue);
            }
        }
    }

    Collection<ServerResource> handleHeartbeatCollectionData(HeartbeatCollectionData message, ServerResourceResolver resolver) {
        ServerName serverName = message.getServer();
        String serverLabel = message.getServerLabel();

        // Without a resolver a fresh, uncached ServerResource is built, so its access stamp is not
        // kept anywhere shared and the prune below returns an empty list.
        ServerResource server = (resolver == null) ? new ServerResource(serverName, serverLabel)
                                                   : resolver.resolve(serverName, serverLabel);
        long now=timeService.nowMillis();
        // Stamping before pruning with the same now keeps the agent that just reported from being
        // pruned in this pass.
        server.setLastAccessTimestamp(now);

        InsightAgentRuntimeState config = message.getConfig();
        handleHeartbeat(server, message.getBeat(), message.getTimeStampMS(), config);
        return pruneResolverCache(resolver, now);
    }

    Collection<ServerResource> pruneResolverCache(ServerResourceResolver resolver, long now) {
        // Don't do anything if no resolver or no known heartbeat interval
        if ((resolver == null) || (maxHeartbeatInterval <= 0L)) {
            return Collections.emptyList();
        }
        
        // Example: a max interval of 30000 gives a scan interval of 240000; if the last prune was
        // at 1000000, a call at 1200000 (gap 200000) does nothing, while one at 1250000 prunes
        // entries last accessed before 1010000.
        long    scanDiff=now - lastPruneTimestamp;
        long    scanInterval=getMinPruneInterval(maxHeartbeatInterval);
        if (scanDiff <= scanInterval) {
            return Collections.emptyList();
        }
        
        Collection<ServerResource>    pruned=resolver.pruneOlderThan(now - scanInterval);
        lastPruneTimestamp = now;	// mark in any case once the scan was done
        if (log.isDebugEnabled() && (ListUtil.size(pruned) > 0)) {
            for (Resource r : pruned) {
                log.debug("pruneResolverCache(" + r.getLabel() + ") pruned");
            }
        }
        
        return pruned;
    }

    /*
     * We timeout resources that are older than 8 heartbeat intervals
     */
    static long getMinPruneInterval(long heartbeatInterval) {
        // Non-positive intervals give 0, and 30000 gives 240000; the interval is treated as
        // milliseconds because callers compare the result with differences of nowMillis.
        return (heartbeatInterval <= 0L) ? 0L : (heartbeatInterval * 8L);
    }
}
