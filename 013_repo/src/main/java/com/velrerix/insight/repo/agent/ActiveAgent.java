package com.velrerix.insight.repo.agent;

import com.velrerix.insight.InsightNodeType;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks one agent's heartbeat state; ordering and equality both depend on the local last-seen
 * timestamp.
 */
public class ActiveAgent implements Comparable<ActiveAgent> {

	public static final String
		UNKNOWN_AGENT_VERSION_VALUE = "0.0.0-UNKNOWN", UNKNOWN_AGENT_BUILDTIMESTAMP_VALUE = "19750000000000";
	
    private final ResourceRepo repo;
    private final NanoTimeService timeSvc;

	private volatile ServerResource server;
	private volatile long agentTimestamp;
	private volatile InsightAgentRuntimeState config;
	/**
	 * Starts as an empty state so desired settings can be added before any config arrives.
	 */
	private volatile InsightAgentRuntimeState desiredConfig = new InsightAgentRuntimeState(false);
	private volatile int expectedBeat;
	private volatile long senderTimestamp;
	private volatile boolean beatsSynchronized;
	private volatile InsightVersion agentVersion;
	/**
	 * Every agent starts with the AGENT role, which is replaced only by a non-empty role set.
	 */
	private final Set<InsightNodeType> agentRoles = EnumSet.of(InsightNodeType.AGENT);
	private volatile Set<String> exclusionFilters=Collections.emptySet();
	
    public ActiveAgent(ResourceRepo resourceRepo, NanoTimeService nanoTimeService) {
        repo = resourceRepo;
        timeSvc = nanoTimeService;
    }
    /**
     * Initializes our state data
     * @param serverResource Owning resource
     * @param agentState Agent runtime state value
     * @param currentBeat Current beat we are starting with
     * @param senderTime Starting resource timestamp reported by sender
     */
	public void initialize(ServerResource serverResource, InsightAgentRuntimeState agentState, int currentBeat, Time senderTime) {
		server = serverResource;
		config = agentState;

		// The first beat seen has already been consumed, so the next one is expected at
		// currentBeat + 1.
		expectedBeat = currentBeat + 1;
		agentTimestamp = timeSvc.nowMillis();
		senderTimestamp = senderTime.getMillis();
		// A fresh agent is never considered synchronized, so requiresSync() is true until a beat
		// arrives in sequence.
		beatsSynchronized = false;

		updateTrackedStateValues(agentState);
	}

    /**
     * Retrieves the currently detected agent version value
     * @return The {@link InsightVersion} value
     */
	public InsightVersion getVersion() {
		final ResourceProperties props=getResourceProperties();
        if (props == null) {
        	return agentVersion;
        }

        // Missing properties fall back to the unknown markers, which the merge then treats as
        // "keep the current value".
        final String version=props.getProperty("insight.agent.version", UNKNOWN_AGENT_VERSION_VALUE);
        final String buildTimestamp=props.getProperty("insight.agent.buildTimestamp", UNKNOWN_AGENT_BUILDTIMESTAMP_VALUE);
        return updateAgentVersion(version, buildTimestamp);
    }
    /**
     * Checks if the agent is licensed (value is non-strict)
     * @return {@code true} if agent is marked as being licensed
     */
    public boolean isLicensed() {
        final ResourceProperties props = getResourceProperties();
        return (props != null) && Boolean.parseBoolean(props.getProperty("insight.agent.license", "false"));
    }

    private ResourceProperties getResourceProperties() {
        // Reads the repository on every call; throws if initialize() has not set the server yet.
        final ResourceProperties props=repo.findResourceProperties(server.getKey());
        return props;
    }

    public String getServerLabel() {
        return server.getLabel();
    }

    public Date getLastSeenDate() {
        return new Date(agentTimestamp);
    }

    public ServerResource getServer() {
    	return server;
    }
    /**
     * @return The {@link InsightNodeType} "roles" as identified by the Agent
     */
    public Set<InsightNodeType> getAgentRoles() {
    	return agentRoles;
    }

	public Set<String> getAgentExclusionFilters() {
		return exclusionFilters;
	}

	public final void update(InsightAgentRuntimeState agentState, int currBeat, Time senderTime) {
		// An out-of-order beat resynchronizes the counter to this beat instead of failing, e.g.
		// expected 5, got 9, so the next expected is 10.
		if (expectedBeat != currBeat) {
			beatsSynchronized = false;
			expectedBeat = currBeat;
		}
		else {
			beatsSynchronized = true;
		}
		expectedBeat++;

		if (agentState != null) {
			// This will never throw (NPE) since we checked above
			updateConfig(agentState);
		}

		agentTimestamp = timeSvc.nowMillis();
		senderTimestamp = senderTime.getMillis();
	}

    /**
     * The timestamp of the last time we got a beat from the agent,
     * in our local time system.
     * @return milliseconds since epoch time, in our local time zone
     */
	public long getTimestamp() {
		return agentTimestamp;
	}
	/**
     * The timestamp of the last time we got a beat from the agent,
     * in the agent local time system.
     * @return milliseconds since epoch time, in the agent local time zone
     */
	public long getSenderTimestamp() {
		return senderTimestamp;
	}
	public int getSkewSeconds() {
		// Positive when the sender's clock is ahead of ours; the sign is kept, unlike
		// getSkewDate().
		return TimeUtil.millisToSeconds(senderTimestamp - agentTimestamp);
	}
	/**
	 * @return A {@link Date} value representing the absolute difference
	 * between the sender and ours
	 */
	public Date getSkewDate() {
		final long diffTime=Math.abs(senderTimestamp - agentTimestamp); 
		// Math.abs(Long.MIN_VALUE) is still negative, so that one difference is clamped to the
		// largest date.
		if (diffTime == Long.MIN_VALUE) {	// need to avoid this special case
			return new Date(Long.MAX_VALUE);
		} else {
			return new Date(diffTime);
		}
	}
	/**
	 * @return {@code true} if full sync request is needed
	 */
	public boolean requiresSync() {
		// A sync is also needed while no config has been received, even if beats are in order.
		return (!beatsSynchronized) || (config == null);
	}
	/**
	 * @return {@code true} if the current beat synchronizes
	 */
	public boolean beatsSynchronized() {
		return beatsSynchronized;
	}
	public int getNextExpectedBeat() {
		return expectedBeat;
	}
    public Map<CollectionSettingName,Serializable> getCollectionSettings() {
		// Returns a copy, so callers cannot change the stored config's properties.
		return (null == config) ? null : new HashMap<CollectionSettingName,Serializable>(config.getCollectionProperties());
	}

    public String getInstallPath() {
        final ResourceProperties props = getResourceProperties();
        return (null == props) ? null : StringUtil.safeToString(props.getProperty("container.instance.path"));
    }

    public String getContainerName() {
        final ResourceProperties props = getResourceProperties();
        return (null == props) ? null : StringUtil.safeToString(props.getProperty("container.name"));
    }

    public String getContainerVersion() {
        final ResourceProperties props = getResourceProperties();
        return (null == props) ? null : StringUtil.safeToString(props.getProperty("container.version"));
    }

	public synchronized InsightAgentRuntimeState getConfig() {
		return config;
	}
	
    /**
     * Package-private and replaces the config outright, skipping the tracked-value refresh that
     * updateConfig does.
     */
    synchronized void setConfig(InsightAgentRuntimeState agentState) {
        config = agentState;
    }

	public synchronized void updateConfig(InsightAgentRuntimeState additionalSettings) {
		if (null == config) {
			config = additionalSettings;
		} else {
			// union of the config settings, but the exclusions are replaced by the new ones
			final Collection<String> pathsList = additionalSettings.getExcludeTraceByPath();
			// Exclusion paths are replaced rather than merged, so an empty new list clears earlier
			// exclusions.
			config = config.union(additionalSettings).withExcludeTraceByPath(pathsList);
		}

		updateTrackedStateValues(config);
	}
    /**
     * @param name Collection setting name
     * @param value Setting value to be assigned
     */
    public synchronized void setDesiredCollectionSetting(CollectionSettingName name, Serializable value) {
        desiredConfig = desiredConfig.withCollectionSetting(name, value);
        if (config != null) {
        	// Drops the settings the current config already holds, leaving only what still has to
        	// be pushed.
        	desiredConfig = config.diffAdded(desiredConfig);
        }
    }
    /**
     * @param name The {@link CollectionSettingName} to unset
     */
    public synchronized void unsetDesiredCollectionSetting(CollectionSettingName name) {
    	desiredConfig = desiredConfig.withoutCollectionSetting(name);
    }
    /**
     * @return {@link Map} of the desired collection settings
     */
    public synchronized Map<CollectionSettingName, Serializable> getDesiredCollectionSettings() {
        if (config != null) {
            final InsightAgentRuntimeState	saved=desiredConfig;

            // When everything has already been applied, the diff can come back null; the saved
            // value is then diffed again so the field is never left null.
            desiredConfig = config.diffAdded(desiredConfig);
            if (null == desiredConfig) {	// all set
            	desiredConfig = config.diffAdded(saved);	// exclude the ones that are already set
            }
        }

        return desiredConfig.getCollectionProperties();
    }

    public synchronized int getDesiredCollectionSettingCount() {
        final Map<CollectionSettingName, Serializable> settings = getDesiredCollectionSettings();
        return MapUtil.size(settings);
    }

    public synchronized boolean collectionSettingsPending() {
        if (null == config) {
        	return false;
        }
        // True only when the desired settings still differ from the applied config; without a
        // config, nothing counts as pending.
        return config.diffAdded(desiredConfig).getCollectionProperties().size() > 0;
    }

    public synchronized boolean collectionSettingsPending(InsightAgentRuntimeState global) {
    	if (null == config) {
    		return false;
    	}
        // Compares against the given global state instead of this agent's desired settings.
        final InsightAgentRuntimeState diff = config.diffAdded(global);
        final Map<CollectionSettingName, Serializable> settings = diff.getCollectionProperties();
        return MapUtil.size(settings) > 0;
    }

	void updateTrackedStateValues(InsightAgentRuntimeState agentState) {
		updateAgentVersion(agentState);
		updateAgentRoles(agentState);
		updateAgentExclusionFilters(agentState);
	}
	
	Set<String> updateAgentExclusionFilters(InsightAgentRuntimeState agentState) {
		exclusionFilters = (null == agentState) ? Collections.<String>emptySet() : agentState.getExcludeTraceByPath();
		return exclusionFilters;
	}
	
	InsightVersion updateAgentVersion(InsightAgentRuntimeState agentState) {
		return updateAgentVersion(null == agentState ? null : agentState.getBuildInfo());
	}

	InsightVersion updateAgentVersion(InsightVersion info) {
		return updateAgentVersion(
				((info != null) && (!"Unknown".equals(info.getVersionString()))) ? info.getVersionString() : UNKNOWN_AGENT_VERSION_VALUE,
				((info != null) && (!"Unknown".equals(info.getBuildTimestampString()))) ? info.getBuildTimestampString() : UNKNOWN_AGENT_BUILDTIMESTAMP_VALUE);
	}

	/**
	 * Unknown parts never overwrite known ones, and a new instance is built only when a part
	 * actually changes.
	 */
	InsightVersion updateAgentVersion(String version, String buildTimestamp) {
		if (agentVersion == null) {
			agentVersion = new InsightVersion(version, buildTimestamp);
		}
		else {
			// in case "new" value is not "unknown" use it rather than old one
			final String	curVersion=agentVersion.getVersionString(), effVersion=resolveVersionComponent(curVersion, version, UNKNOWN_AGENT_VERSION_VALUE);
			final String	curTimestamp=agentVersion.getBuildTimestampString(), effTimestamp=resolveVersionComponent(curTimestamp, buildTimestamp, UNKNOWN_AGENT_BUILDTIMESTAMP_VALUE);
			if ((!effVersion.equals(curVersion)) || (!effTimestamp.equals(curTimestamp))) {
				agentVersion = new InsightVersion(effVersion, effTimestamp);
			}
		}

		return agentVersion;
	}

	Collection<InsightNodeType> updateAgentRoles(InsightAgentRuntimeState state) {
		return updateAgentRoles(null == state ? Collections.<InsightNodeType>emptySet() : state.getCurrentNodes());
	}

	Collection<InsightNodeType> updateAgentRoles(Collection<InsightNodeType> nodes) {
		// Empty or null role lists keep the previous roles, so an agent is never left with no
		// roles.
		if (ListUtil.size(nodes) > 0) {
			agentRoles.clear();
			agentRoles.addAll(nodes);
		}
		return nodes;
	}

	@Override
	public int compareTo(ActiveAgent them) {
		if (this == them) {
			return 0;
		}

		// Orders agents by last-seen time, so agents seen at the same moment compare equal even
		// when their servers differ.
		return MathUtil.signOf(getTimestamp() - them.getTimestamp());
	}

	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		} else if (this == o) {
			return true;
		} else if (getClass() != o.getClass()) {
			return false;
		} else {
			final ActiveAgent   other=(ActiveAgent) o;
			return (getTimestamp() == other.getTimestamp())
				&& ObjectUtil.typedEquals(getServer(), other.getServer());
		}
	}
	
	@Override
	public int hashCode() {
		return MathUtil.hashValue(getTimestamp()) + ObjectUtil.hashCode(getServer());
	}

	@Override
	public String toString() {
		return String.valueOf(getServer());
	}

	
	/**
	 * The new value wins unless it is the unknown marker, e.g. cur "2.0", new "0.0.0-UNKNOWN"
	 * gives "2.0". Throws if the current or new value is null.
	 */
	static String resolveVersionComponent(String curValue, String newValue, String unkValue) {
		if (curValue.equals(unkValue)) {
			return newValue;
		}

		if (newValue.equals(unkValue)) {
			return curValue;
		}

		// if we reached here then both not equal to "unknown" so prefer the "new" one
		return newValue;
	}
}
