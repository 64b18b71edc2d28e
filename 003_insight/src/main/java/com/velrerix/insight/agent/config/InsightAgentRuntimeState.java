/*
 * Keeps an agent's runtime settings as one string-keyed map of Serializable values. Fixed keys
 * hold a config version, the trace rate limit, the heartbeat interval and build info, alongside
 * free-form properties and collection settings. Each with and without method copies the map,
 * applies one change and returns a new instance whose version is one higher, leaving the original
 * untouched. Typed getters read the fixed keys back and fall back to the defaults when a key is
 * absent. diffAdded and union compare or merge whole states, and equality depends only on the map
 * contents, version included.
 */
package com.velrerix.insight.agent.config;

import com.velrerix.insight.agent.info.BuildInfo;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.util.time.TimeUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InsightAgentRuntimeState implements Serializable {
    private static final long serialVersionUID = 7476515287835685184L;

    /**
     * These keys share the map with arbitrary caller keys, so a caller entry with one of these
     * names can be overwritten when initialize or the version constructor runs.
     */
    private static final String VERSION_KEY = "configVersion";

    private static final String MAX_TRACES_SENT_PER_MINUTE_KEY = "maxTracesSentPerMinute";

    private static final String HEARTBEAT_INTERVAL_KEY = "heartbeatInterval";

    private static final String BUILD_INFO_VERSION_KEY = "buildInfoVersion";

    private static final String BUILD_INFO_TIMESTAMP_KEY = "buildInfoTimestamp";

    /**
     * Since this prefix differs from COLLECTION_SETTINGS_PREFIX, the metadata entries are never
     * themselves picked up as settings by getCollectionProperties.
     */
    public static final String COLLECTION_SETTINGS_METADATA_PREFIX = "collection.setting.";

    //used to identify collection.setting properties
    public static final String COLLECTION_SETTINGS_PREFIX = "insight.collection";

    public static final String NAME = ".name";

    public static final String PLUGIN = ".plugin";

    public static final String DESCRIPTION = ".description";

    public static final long DEFAULT_VERSION = 0;

    public static final long DEFAULT_MAX_TRACES = 0;

    public static final long DEFAULT_HEARTBEAT_INTERVAL = 0;

    public static final BuildInfo DEFAULT_BUILDINFO = BuildInfo.emptyBuildInfo();

    /**
     * The only store for all state. getProperties hands out copies, so code outside this class
     * cannot add, remove or replace entries of an existing instance.
     */
    private Map<String, Serializable> properties = new HashMap<String, Serializable>();

    public InsightAgentRuntimeState() {
        this(true);
    }

    public InsightAgentRuntimeState(boolean initDefaults) {
        // With initDefaults false the map starts empty. The getters still return the defaults
        // through their null checks, and getBuildInfo yields a BuildInfo built from two nulls.
        if (initDefaults) {
            this.initialize(DEFAULT_VERSION,
                            DEFAULT_MAX_TRACES,
                            DEFAULT_HEARTBEAT_INTERVAL,
                            DEFAULT_BUILDINFO,
                            Collections.<String, Serializable>emptyMap());
        }
    }

    private InsightAgentRuntimeState(long version, long maxTracesSentPerMinute,
                                     long heartbeatInterval,
                                     BuildInfo buildInfo,
                                     Map<String, ? extends Serializable> additionalProperties) {
        initialize(version, maxTracesSentPerMinute, heartbeatInterval, buildInfo, additionalProperties);
    }

    private InsightAgentRuntimeState(Map<String, ? extends Serializable> newProperties) {
        // Copies the map as given without adding a version or any other fixed key, so the state
        // diffAdded builds holds only the differing entries.
        properties.putAll(newProperties);
    }

    private InsightAgentRuntimeState(long version, Map<String, ? extends Serializable> newProperties) {
        properties.putAll(newProperties);
        properties.put(VERSION_KEY, version);
    }

    private void initialize(long version, long maxTracesSentPerMinute,
                            long heartbeatInterval,
                            BuildInfo buildInfo,
                            Map<String, ? extends Serializable> additionalProperties) {
        // Extra properties go in first so the five fixed keys written next replace any same-named
        // entries. For example, withProperty("configVersion", 9) on a version-3 state still yields
        // version 4.
        if (additionalProperties != null) {
            properties.putAll(additionalProperties);
        }
        properties.put(VERSION_KEY, version);
        properties.put(MAX_TRACES_SENT_PER_MINUTE_KEY, maxTracesSentPerMinute);
        properties.put(HEARTBEAT_INTERVAL_KEY, heartbeatInterval);
        // The build info is stored flattened as two entries, and getBuildInfo rebuilds a new
        // BuildInfo from them on each call.
        properties.put(BUILD_INFO_VERSION_KEY, buildInfo.getVersion());
        properties.put(BUILD_INFO_TIMESTAMP_KEY, buildInfo.getBuildTimestamp());
    }

    public InsightAgentRuntimeState withMaxTracesSentPerMinute(long maxTracesSentPerMinute) {
        return new InsightAgentRuntimeState(getVersion() + 1, maxTracesSentPerMinute, getHeartbeatInterval(), getBuildInfo(), getProperties());
    }

    public InsightAgentRuntimeState withHeartbeatInterval(long heartbeatInterval) {
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), heartbeatInterval, getBuildInfo(), getProperties());
    }

    public InsightAgentRuntimeState withBuildInfo(BuildInfo buildInfo) {
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), buildInfo, getProperties());
    }

    public InsightAgentRuntimeState withAdditionalProperties(Map<String, ? extends Serializable> additionalProperties) {
        // The unchecked cast works because getProperties returns a fresh HashMap, so putting into
        // it never changes this instance.
        Map<String, Serializable> allProperties = (Map<String, Serializable>) getProperties();
        allProperties.putAll(additionalProperties);
        // Uses the version-only constructor, so entries in additionalProperties for other fixed
        // keys, such as the heartbeat interval, replace the current ones. Only the version is
        // forced to this version plus one.
        return new InsightAgentRuntimeState(getVersion() + 1, allProperties);
    }

    public InsightAgentRuntimeState withProperty(String key, Serializable value) {
        Map<String, Serializable> allProperties = (Map<String, Serializable>) getProperties();
        allProperties.put(key, value);
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), getBuildInfo(), allProperties);
    }

    public InsightAgentRuntimeState withCollectionSetting(CollectionSettingName name, Serializable value) {
        Map<String, Serializable> allProperties = (Map<String, Serializable>) getProperties();
        // Writes the value under the setting's key, plus name, plugin and description under that
        // key with the metadata prefix and the matching suffix. getCollectionProperties can
        // rebuild the name from these only if the key starts with COLLECTION_SETTINGS_PREFIX.
        allProperties.put(name.getCollectionSettingsKey(), value);
        allProperties.put(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + NAME, name.getName());
        allProperties.put(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + PLUGIN, name.getPlugin());
        allProperties.put(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + DESCRIPTION, name.getDescription());
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), getBuildInfo(), allProperties);
    }

    public InsightAgentRuntimeState withoutProperty(String key) {
        // The copy is passed back through initialize, so removing a fixed key such as the
        // heartbeat interval has no effect: it is written back with its current value.
        Map<String, Serializable> allProperties = new HashMap<String, Serializable>(getProperties());
        allProperties.remove(key);
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), getBuildInfo(), allProperties);
    }

    public InsightAgentRuntimeState withoutCollectionSetting(CollectionSettingName name) {
        Map<String, Serializable> allProperties = new HashMap<String, Serializable>(getProperties());
        allProperties.remove(name.getCollectionSettingsKey());
        allProperties.remove(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + NAME);
        allProperties.remove(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + PLUGIN);
        allProperties.remove(COLLECTION_SETTINGS_METADATA_PREFIX + name.getCollectionSettingsKey() + DESCRIPTION);
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), getBuildInfo(), allProperties);
    }

    /**
     * Collects the entries of other whose value is non-null and either missing here or unequal to
     * the value here. Keys present only here, and null values in other, are never reported. For
     * this {a=1, b=2} and other {a=1, b=3, c=4} the result is {b=3, c=4}.
     */
    private Map<String, ? extends Serializable> diffAdded(Map<String, ? extends Serializable> other) {
        Map<String, Serializable> diff = new HashMap<String, Serializable>();
        if (other == null) return diff;

        for (String key : other.keySet()) {
            Serializable value = other.get(key);
            Serializable currentValue = getProperty(key);
            if (value != null && (currentValue == null || !(value.equals(currentValue)))) {
                diff.put(key, value);
            }
        }
        return diff;
    }

    public InsightAgentRuntimeState diffAdded(InsightAgentRuntimeState other) {
        // The result gets no defaults added, so a fixed key such as the version appears only if it
        // differs; otherwise its getter falls back to the default.
        return new InsightAgentRuntimeState(diffAdded(other.getProperties()));
    }

    public InsightAgentRuntimeState union(InsightAgentRuntimeState... states) {
        // Folds the states left to right over this one, so for a key found in several states the
        // last state's value wins. Each step raises the version by one, giving this version plus
        // states.length. An empty argument list returns this same instance.
        InsightAgentRuntimeState union = this;
        for (InsightAgentRuntimeState state : states) {
            union = union.withAdditionalProperties(state.getProperties());
        }
        return union;
    }

    public Serializable getProperty(String key) {
        return properties.get(key);
    }

    public long getVersion() {
        Object val = properties.get(VERSION_KEY);
        if (val == null) return DEFAULT_VERSION;
        // initialize stores the fixed numeric entries as Long through autoboxing, which is what
        // this cast expects; an absent key yields DEFAULT_VERSION.
        return (Long) val;
    }

    public long getMaxTracesSentPerMinute() {
        Object val = properties.get(MAX_TRACES_SENT_PER_MINUTE_KEY);
        if (val == null) return DEFAULT_MAX_TRACES;
        return (Long) val;
    }

    public long getHeartbeatInterval() {
        Object val = properties.get(HEARTBEAT_INTERVAL_KEY);
        if (val == null) return DEFAULT_HEARTBEAT_INTERVAL;
        return (Long) val;
    }

    public int getHeartbeatIntervalSeconds() {
        // Treats the stored interval as milliseconds and converts it with
        // TimeUtil.millisToSeconds.
        return TimeUtil.millisToSeconds(getHeartbeatInterval());
    }

    public BuildInfo getBuildInfo() {
        BuildInfo info = new BuildInfo((String) properties.get(BUILD_INFO_VERSION_KEY), (String) properties.get(BUILD_INFO_TIMESTAMP_KEY));
        return info;
    }

    public Map<CollectionSettingName, Serializable> getCollectionProperties() {
        Map<CollectionSettingName, Serializable> collectionProperties = new HashMap<CollectionSettingName, Serializable>();
        for (String key : properties.keySet()) {
            // Only keys beginning with "insight.collection" count as settings. For the key
            // "insight.collection.foo", the name is looked up under
            // "collection.setting.insight.collection.foo.name", and likewise for ".plugin" and
            // ".description".
            if (key.startsWith(COLLECTION_SETTINGS_PREFIX)) {
                Serializable name = properties.get(COLLECTION_SETTINGS_METADATA_PREFIX + key + NAME);
                Serializable plugin = properties.get(COLLECTION_SETTINGS_METADATA_PREFIX + key + PLUGIN);
                Serializable description = properties.get(COLLECTION_SETTINGS_METADATA_PREFIX + key + DESCRIPTION);
                CollectionSettingName csname;
                // All three metadata entries must be present to rebuild the name directly; if any
                // is missing, CollectionSettingName.getCollectionSettings resolves it from the key
                // instead.
                if (name != null && plugin != null && description != null) {
                    csname = new CollectionSettingName((String) name, (String) plugin, (String) description);
                } else {
                    csname = CollectionSettingName.getCollectionSettings(key);
                }
                collectionProperties.put(csname, properties.get(key));
            }
        }
        return collectionProperties;
    }

    public Map<String, ? extends Serializable> getProperties() {
        // Returns a new HashMap on each call, so callers may modify the result freely. The values
        // themselves are shared, not copied.
        return new HashMap<String, Serializable>(properties);
    }

    private void setProperties(Map<String, Serializable> properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InsightAgentRuntimeState that = (InsightAgentRuntimeState) o;

        // Because the version lives in the map, two states that differ only in version are
        // unequal.
        if (properties != null ? !properties.equals(that.properties) : that.properties != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return properties != null ? properties.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "InsightAgentRuntimeState{" +
                "properties=" + properties +
                '}';
    }

}
