/*
 * Applies collection settings pushed by the dispatcher to the local settings registry and the
 * local properties file, and builds the initial runtime state passed to the base heartbeat helper.
 * The constructors build that state from the agent config, the dispatcher context and the registry
 * before this class's own fields are set. handleData accepts SyncAgentConfigCollectionData
 * messages and applies the global settings first, then the settings for this agent's server name.
 * If either pass changed a value, it writes the properties file once. handleData is synchronized,
 * so messages update the shared registry and properties one at a time.
 */
package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.agent.AgentHeartbeatHelper;
import com.velrerix.insight.agent.config.InsightAgentConfig;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.SensitiveResourcePropertiesFilter;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.LayoutPreservingProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * <P>Injects state changes received from dispatcher into the local
 * collection settings registry and if needed - saves it to the
 * local insight.properties file</P>
 *
 */
public class DispatchAgentHeartbeatHelper extends AgentHeartbeatHelper implements CollectionDataTransportListener {
    /**
     * Receives every setting that arrives in a sync message, so the change takes effect in memory
     * as well as on disk.
     */
    private final CollectionSettingsRegistry settingsRegistry;
    /**
     * Loaded from the local properties file named by ConfigUtils; setting a key here returns the
     * previous value, which drives change detection.
     */
    private final LayoutPreservingProperties props;
    
    public DispatchAgentHeartbeatHelper (
            DispatchConfiguration configInstance, 
            DispatcherContext context,
            CollectionSettingsRegistry registry) {
        // Uses the agent configuration held by the dispatch configuration, then continues as the
        // config-based constructor.
        this(configInstance.getInsightAgentConfig(), context, registry);
    }

    public DispatchAgentHeartbeatHelper(
            InsightAgentConfig config, 
            DispatcherContext context,
            CollectionSettingsRegistry registry) {
        // The runtime state is built in a static call from the arguments alone, because instance
        // fields are not yet assigned while the super constructor runs.
        super (
                context.getServerName(),
                context.getServerLabel(),
                createInitialRuntimeState(config, context, registry),
                context.getBuildInfo(),
                context.getDispatcherResourceProperties(),
                // no secrets please
                SensitiveResourcePropertiesFilter.getInstance());
        
        settingsRegistry = registry;
        if (registry == null) {
            throw new IllegalStateException("No settings registry provided");
        }
        // Uses layout-preserving properties so that writing back keeps the rest of the user's file
        // as it was.
        props = new LayoutPreservingProperties(ConfigUtils.getInstance().getLocalPropsFile());
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener#handleData(com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport, java.io.Serializable)
     */
    @Override
    public synchronized void handleData (CollectionDataTransport transport, Serializable data) {
        // Any other payload type is ignored without a log entry.
        if (data instanceof SyncAgentConfigCollectionData) {
            SyncAgentConfigCollectionData message=(SyncAgentConfigCollectionData) data;
            Map<CollectionSettingName, ? extends Serializable> globals=message.getGlobalSettingsMap();
            ServerName serverName=getServerName();
            // Agent-specific settings are selected by this agent's server name, the same name
            // given to the base helper.
            Map<CollectionSettingName, ? extends Serializable> locals=message.getAgentSettingsMap(serverName);
            
            // Both passes run every time because each result is stored before the OR. Local
            // settings are applied after global ones, so a key present in both ends up with the
            // local value.
            boolean globalModified=updateCollectionSettings(globals);
            boolean localModified=updateCollectionSettings(locals);
            if (globalModified || localModified) {
                // The file is written at most once per message, even when both passes changed
                // values.
                File file=persistCollectionSettings();
                logger.info("handleData(localModified=" + localModified + "/globalModified=" + globalModified + ") updated " + file);
            }
        }
    }

    /**
     * Writes the whole properties set and returns the file so the caller can log where it went.
     */
    protected File persistCollectionSettings() {
        props.writeToFile();
        return props.getPropsFile();
    }

    protected boolean updateCollectionSettings(Map<CollectionSettingName, ? extends Serializable> settings) {
        // A null or empty map returns false and touches neither the registry nor the properties.
        if (MapUtil.size(settings) <= 0) {
            return false;
        }
        
        boolean modified=false;
        for (Map.Entry<CollectionSettingName, ? extends Serializable> se : settings.entrySet()) {
            CollectionSettingName name=se.getKey();
            Serializable value=se.getValue();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("updateCollectionSettings(" + name + ")[" + value + "]");
            }
            
            // The registry and properties are updated for every entry, even after a change has
            // been found; only the comparison below stops once modified is true.
            settingsRegistry.set(name, value);
            String keyStr=name.getCollectionSettingsKey();
            String prevValue=props.setProperty(keyStr, value);
            // NPE safe
            if (!modified) {
                // The value is turned into a string to match the stored text. For example, Integer
                // 5 against a previous "5" counts as unchanged, while a key with no previous value
                // counts as modified.
                value = StringUtil.safeToString(value);
                modified = !ObjectUtil.typedEquals(value, prevValue);
            }
        }
        
        return modified;
    }

    /**
     * Same as the overload, but draws the config, context and registry from their singletons.
     */
    public static final InsightAgentRuntimeState createInitialRuntimeState () {
        DispatchConfiguration configInstance = DispatchConfiguration.getInstance();
		return createInitialRuntimeState(
                configInstance.getInsightAgentConfig(),
                DispatcherContext.getInstance(),
                CollectionSettingsRegistry.getInstance());
    }

    /**
     * @param config The {@link InsightAgentConfig} to be used as source
     * of data required to populate the initial runtime state
     * @param context The {@link DispatcherContext} to be used as source
     * of information associated with the dispatcher
     * @param registry The {@link CollectionSettingsRegistry} to be used as
     * source of plugin settings
     * @return The setup {@link InsightAgentRuntimeState}
     */
    public static final InsightAgentRuntimeState createInitialRuntimeState (
            final InsightAgentConfig config, final DispatcherContext context,
            final CollectionSettingsRegistry registry) {
        // Heartbeat and sync beat are already in milliseconds in the config, and the collection
        // settings are copied from the registry as they currently stand.
        return new InsightAgentRuntimeState()
                .withMaxTracesSentPerMinute(config.getMaxTracesSentPerMinute())
                .withHeartbeatInterval(config.getHeartbeat())
                .withSyncPropsBeat(config.getSyncPropsBeat())
                .withBuildInfo(context.getBuildInfo())
                .withPluginSet(toPluginSet(context.getPluginSet()))
                .withCollectionSettings(registry.getCollectionSettings())
                ;
    }

    /**
     * @param pluginList A {@link Collection} of {@link KeyValPair}-s where
     * each plugin descriptor appears as value - ignored if {@code null}/empty
     * @return A {@link Set} of {@link PluginDescriptor}-s in no particular
     * order - empty set if no plugin data supplied
     */
    public static final Set<PluginDescriptor> toPluginSet (Collection<KeyValPair<File,PluginDescriptor>> pluginList) {
        // With no plugin data, the shared immutable empty set is returned, so callers must not add
        // to it.
        if (ListUtil.size(pluginList) <= 0) {
            return Collections.emptySet();
        }
        
        // Only the descriptors are kept; the File keys are dropped, and equal descriptors collapse
        // into one entry.
        Set<PluginDescriptor>  result=new HashSet<PluginDescriptor>(pluginList.size());
        for (KeyValPair<File,PluginDescriptor> kvp : pluginList) {
            PluginDescriptor    pd=kvp.getValue();
            result.add(pd);
        }
        
        return result;
    }
}
