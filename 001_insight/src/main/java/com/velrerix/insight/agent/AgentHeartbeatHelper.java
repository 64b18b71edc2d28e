package com.velrerix.insight.agent;

import com.velrerix.insight.InsightNodeType;
import com.velrerix.insight.agent.config.AgentConfigurationChangedListener;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.data.HeartbeatCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentPropertiesCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.IdentityResourcePropertiesFilter;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ResourcePropertiesFilter;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Designed to construct & "send" {@link HeartbeatCollectionData} commands,
 * optionally sending a {@link SyncAgentPropertiesCollectionData} one
 */
public class AgentHeartbeatHelper implements AgentConfigurationChangedListener {
    /**
     * Set by configChanged, cleared by the next beat; it also serves as the lock for the state
     * below.
     */
    private final AtomicBoolean configurationChanged=new AtomicBoolean(false);
    private volatile InsightAgentRuntimeState runtimeState; // null means no changes to config

    private final ServerName    serverName;
    private final String        serverLabel;
    private final InsightVersion  buildInfo;
    private final Map<String, ResourceProperties.PropertyValue> serverProps;
    private final ResourcePropertiesFilter      serverPropsFilter;
    private volatile int                        beatCount;
    private final long                          syncPropsRate;
    private volatile long                       lastSentSyncCmd=System.currentTimeMillis();

    protected final Logger  logger=Logger.getLogger(getClass().getName());

    /**
     * @param name The server name
     * @param label The server label
     * @param initialState The initial runtime configuration to serve as the first state
     * @param info The agent {@link InsightVersion} metadata
     * @param props The {@link ResourceProperties} instance containing server properties
     * @param propsFilter An optional {@link ResourcePropertiesFilter} to transform the original properties as necessary
     */
    public AgentHeartbeatHelper(ServerName name, String label, InsightAgentRuntimeState initialState, InsightVersion info, ResourceProperties props, ResourcePropertiesFilter propsFilter) {
        this(name, label, initialState, info, (props == null) ? null : props.asPropertiesMap(false), propsFilter);
    }
    /**
     * @param name The server name
     * @param label The server label
     * @param initialState The initial runtime configuration to serve as the first state
     * @param info The agent {@link InsightVersion} metadata
     * @param props The server properties map (may NOT be null)
     * @param propsFilter An optional {@link ResourcePropertiesFilter} to transform the original properties as necessary
     */
    public AgentHeartbeatHelper(ServerName name, String label, InsightAgentRuntimeState initialState, InsightVersion info, Map<String, ResourceProperties.PropertyValue> props, ResourcePropertiesFilter propsFilter) {
        // Assignments are made inside the checks; label must be non-empty. initialState must not
        // be null, or the rate read below fails.
        if (((serverName=name) == null)
         || ((serverLabel=label) == null) || StringUtil.isEmpty(label)
         || ((buildInfo=info) == null)
         || ((serverProps=props) == null)) {
            throw new IllegalStateException("Incomplete construction arguments");
        }
        serverPropsFilter = (propsFilter == null) ? IdentityResourcePropertiesFilter.getInstance() : propsFilter;
        // The initial state is sent with the first beat only.
        syncPropsRate = (runtimeState=initialState).getSyncPropsBeat();

    }

    public ServerName getServerName() {
        return serverName;
    }

    public String getServerLabel() {
        return serverLabel;
    }

    public InsightVersion getBuildInfo() {
        return buildInfo;
    }

    public int getBeatCount() {
        return beatCount;
    }

    /**
     * @return The current runtime configuration
     */
    public InsightAgentRuntimeState getRuntimeState() {
        synchronized(configurationChanged) {
            return runtimeState;
        }
    }

    /**
     * Creates a {@link HeartbeatCollectionData} command and "sends" it
     * @throws IOException If heartbeat command could not be sent
     */
    public void beat(CollectionDataTransport transport) throws IOException {
        InsightAgentRuntimeState            curState;
        final HeartbeatCollectionData       heartbeatCmd /* to be sent */;
        final SyncAgentPropertiesCollectionData syncCmd /* to be sent if not null */;
        final long  now=System.currentTimeMillis();
        synchronized(configurationChanged) {
            // A null state means no configuration change since the last beat.
            curState = getRuntimeState();
            if (curState != null) {
                curState = curState.withCurrentNodes(InsightNodeType.getRegisteredNodes());
            }
            // Beats are numbered from 0; the count advances even if sending fails.
            heartbeatCmd = new HeartbeatCollectionData(getServerName(), getServerLabel(), curState, getBeatCount()/* before advancement!!! */);
            beatCount++;
            if (runtimeState != null) {
                runtimeState = null;    // after first beat, we cannot send this again
            }

            // check if need to send SyncAgentProperties command
            final boolean forceSync=(now - lastSentSyncCmd) > syncPropsRate;
            final boolean configChanged=configurationChanged.getAndSet(false);
            syncCmd = (configChanged || forceSync)
                    ? new SyncAgentPropertiesCollectionData(getServerName(), getServerLabel(), serverPropsFilter.transform(serverProps))
                    : null;
            if ((!configChanged) && forceSync && logger.isLoggable(Level.FINE)) {
                logger.fine("forcing update of agent's ResourceProperties");
            }
        }

        // Both messages are tried; if both fail, the sync failure is the one thrown.
        IOException exc=null/* last failure while sending the 2 messages */;
        try {
            transport.sendCollectedData(heartbeatCmd);
        } catch(IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Failed (" + e.getClass().getSimpleName() + ")"
                         + " to send heartbeat count=" + heartbeatCmd.getBeat() + ": "
                         + e.getMessage());
            }
            exc = e;
        }

        if (syncCmd != null) {
            try {
                transport.sendCollectedData(syncCmd);
                // On failure the time is left as is, so every following beat forces a sync until
                // one succeeds.
                lastSentSyncCmd = now;  // record only if successfully sent
            } catch(IOException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Failed (" + e.getClass().getSimpleName() + ")"
                             + " to send sync message: " + e.getMessage());
                }
                exc = e;
            }
        }

        if (exc != null) {
            throw exc;
        }
    }

    /*
     * @see com.velrerix.insight.agent.config.AgentConfigurationChangedListener#configChanged(com.velrerix.insight.agent.config.InsightAgentRuntimeState)
     */
    @Override
    public void configChanged(InsightAgentRuntimeState agentConfig) {
        final boolean configChanged;
        synchronized(configurationChanged) {
            // attach the agent build info to the new state
            runtimeState = agentConfig.withBuildInfo(getBuildInfo());
            // Only the first change since the last beat is logged; the newest state always
            // replaces the older one.
            configChanged = !configurationChanged.getAndSet(true);
        }

        if (configChanged && logger.isLoggable(Level.FINE)) {
            logger.fine("configChanged(" + agentConfig + ")");
        }
    }
}
