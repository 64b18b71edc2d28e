/*
 * Keeps a versioned snapshot of agent runtime settings in one string-keyed map of Serializable
 * values, and treats each instance as a value that is not changed after it is built. Seven
 * reserved keys hold the version, trace rate, heartbeat and sync intervals, build info and node
 * types. Other prefixed keys encode plugins, collection settings with their metadata, and
 * trace-exclusion patterns, and matching getters decode them. Each with/without method first
 * checks whether anything really changes and returns the same instance if not; otherwise it
 * changes a copy of the map and wraps it in a new instance whose version is one higher. diffAdded
 * and union compare or merge whole states.
 */
package com.velrerix.insight.agent.config;

import com.velrerix.insight.InsightNodeType;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.intercept.operation.OperationUtils;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.time.TimeUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents state information for an Insight agent
 */
@SuppressWarnings("synthetic-access")
public class InsightAgentRuntimeState implements Serializable {
	private static final long serialVersionUID = 7476515287835685184L;
	/**
	 * Splits a dotted plugin value at its first dot: group 1 is everything before it, and group 2
	 * is the rest.
	 */
	private static final Pattern DOTS_PATTERN=Pattern.compile("([^.]+)\\.(.+)");

    public static final String VERSION_KEY="configVersion";
    public static final String MAX_TRACES_SENT_PER_MINUTE_KEY="maxTracesSentPerMinute";
    public static final String HEARTBEAT_INTERVAL_KEY="heartbeatInterval";
    public static final String SYNC_PROPS_BEAT_INTERVAL_KEY="syncPropsBeatInterval";
    public static final String BUILD_INFO_VERSION_KEY="buildInfoVersion";
    public static final String BUILD_INFO_TIMESTAMP_KEY="buildInfoTimestamp";
    public static final String INSIGHT_NODE_TYPES="insight.node.types";
    
    /**
     * Plugin data is stored as "plugin.name.X" mapped to X, plus "plugin.X.version",
     * "plugin.X.href" and "plugin.X.publisher". Here X is the plugin name.
     */
    private static final String PLUGIN_INFO_PREFIX="plugin.";
    private static final String PLUGIN_NAME_PREFIX=PLUGIN_INFO_PREFIX + "name.";
    private static final String PLUGIN_VERSION=".version";
    private static final String PLUGIN_PUBLISHER=".publisher";
    private static final String PLUGIN_HREF=".href";
    /**
     * An exclusion key is this prefix plus a generated suffix, and the pattern itself is stored as
     * the value, so the key only needs to be unique.
     */
    public static final String TRACE_FILTER_KEY_PREFIX = "trace.exclude.path.";
    /**
     * Metadata keys start with "collection.setting.", so they never match the "insight.collection"
     * prefix that getCollectionProperties scans for setting values.
     */
    public static final String COLLECTION_SETTINGS_METADATA_PREFIX = "collection.setting.";
    public static final String COLLECTION_SETTINGS_PREFIX = "insight.collection";
    /**
     * Suffixes added to a setting key to form its four metadata keys. For example, key k with NAME
     * gives "collection.setting.k.name".
     */
    public static final String  NAME = ".name",
                                    PLUGIN = ".plugin",
                                    DESCRIPTION = ".description",
                                    INFORMATIONAL = ".info";
    
    /**
     * Every getter below falls back to these zeros when its key is missing or does not hold a
     * Number.
     */
    public static final long    DEFAULT_VERSION=0L,
                                    DEFAULT_MAX_TRACES=0L,
                                    DEFAULT_HEARTBEAT_INTERVAL=0L,
                                    DEFAULT_SYNC_PROPS_BEAT_INTERVAL=0L;
    
    /**
     * Build info used by the default constructor; its version and timestamp strings are stored as
     * two separate entries.
     */
    public static final InsightVersion DEFAULT_BUILDINFO=InsightVersion.PLACEHOLDER;
    
    /**
     * The public single-property methods and the public withAdditionalProperties reject these
     * keys. They can only be changed through the dedicated setters, withCurrentNodes or union.
     */
    public static final Set<String> RESERVED_KEYS=
        Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(VERSION_KEY, MAX_TRACES_SENT_PER_MINUTE_KEY,
                                                                        HEARTBEAT_INTERVAL_KEY, SYNC_PROPS_BEAT_INTERVAL_KEY,
                                                                        BUILD_INFO_VERSION_KEY, BUILD_INFO_TIMESTAMP_KEY,
                                                                        INSIGHT_NODE_TYPES)));

    
    /**
     * Holds every setting, the reserved ones included. An instance shares this map only when a
     * private constructor is told to reuse a freshly built copy.
     */
    private Map<String, Serializable>   properties;
    
    public InsightAgentRuntimeState() {
        this(true);
    }
    
    /**
     * With initDefaults false the map starts empty, so every reserved getter returns its default
     * until a key is set.
     */
    public InsightAgentRuntimeState(boolean initDefaults) {
        if (initDefaults) {
            properties = initialize(DEFAULT_VERSION, DEFAULT_MAX_TRACES, DEFAULT_HEARTBEAT_INTERVAL, 
                                    DEFAULT_SYNC_PROPS_BEAT_INTERVAL, DEFAULT_BUILDINFO, 
                                    new HashMap<String, Serializable>(), true);
        } else {
            // getVersion reads 0 here, and getBuildInfo is rebuilt from two missing entries.
            properties = new HashMap<String, Serializable>();
        }
    }

    /**
     * Full constructor used by the interval and build-info setters; all reserved fields are
     * rewritten through initialize.
     */
    private InsightAgentRuntimeState(long version, long maxTracesSentPerMinute, long heartbeatInterval, 
                                        long syncPropsBeatInterval, InsightVersion buildInfo,
                                        Map<String, Serializable> initialProperties, boolean reuseInitial) {
        properties = initialize(version, maxTracesSentPerMinute, heartbeatInterval, syncPropsBeatInterval, 
                                buildInfo, initialProperties, reuseInitial);
    }

    /**
     * Keeps the given map without adding any reserved keys. diffAdded relies on this so that its
     * result holds only the differing entries.
     */
    private InsightAgentRuntimeState(Map<String, Serializable> newProperties, boolean reuseProperties) {
        properties = reuseProperties ? newProperties : new HashMap<String, Serializable>(newProperties);
    }
    
    /**
     * Stamps the new version over any VERSION_KEY already in the map, including one copied from
     * another state by union.
     */
    private InsightAgentRuntimeState(long version, Map<String, Serializable> newProperties, boolean reuseProperties) {
        properties = reuseProperties ? newProperties : new HashMap<String, Serializable>(newProperties);
        properties.put(VERSION_KEY, Long.valueOf(version));
    }
    
    private static Map<String, Serializable> initialize(long version, long maxTracesSentPerMinute, long heartbeatInterval, 
            long syncPropsBeatInterval, InsightVersion buildInfo,
            Map<String, Serializable> initialProperties, boolean reuseInitial) {
        // When reuseInitial is false the caller's map is copied into a new HashMap, so passing
        // another instance's internal map leaves that instance untouched.
        Map<String, Serializable>   properties=reuseInitial ? initialProperties : new HashMap<String, Serializable>(initialProperties);
        properties.put(VERSION_KEY, Long.valueOf(version));
        properties.put(MAX_TRACES_SENT_PER_MINUTE_KEY, Long.valueOf(maxTracesSentPerMinute));
        properties.put(HEARTBEAT_INTERVAL_KEY, Long.valueOf(heartbeatInterval));
        properties.put(SYNC_PROPS_BEAT_INTERVAL_KEY, Long.valueOf(syncPropsBeatInterval));
        // buildInfo must be non-null here, because both of its strings are read at once.
        properties.put(BUILD_INFO_VERSION_KEY, buildInfo.getVersionString());
        properties.put(BUILD_INFO_TIMESTAMP_KEY, buildInfo.getBuildTimestampString());
        return properties;
    }
    
    /**
     * Example: at version 3 with a limit of 100, passing 100 returns this instance, while passing
     * 200 returns a copy at version 4 that keeps every other entry.
     */
    public InsightAgentRuntimeState withMaxTracesSentPerMinute(long maxTracesSentPerMinute) {
        if (maxTracesSentPerMinute == getMaxTracesSentPerMinute()) {
            return this;
        }
        
        // The internal map is passed with reuse false, so initialize copies it before overwriting
        // the reserved keys.
        return new InsightAgentRuntimeState(getVersion() + 1, maxTracesSentPerMinute, getHeartbeatInterval(), 
                                            getSyncPropsBeat(), getBuildInfo(), getInternalProperties(), false);
    }
    
    public InsightAgentRuntimeState withHeartbeatInterval(long heartbeatInterval) {
        if (heartbeatInterval == getHeartbeatInterval()) {
            return this;
        }
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), heartbeatInterval, 
                                            getSyncPropsBeat(), getBuildInfo(), getInternalProperties(), false);
    }

    public InsightAgentRuntimeState withSyncPropsBeat(long syncPropsBeat) {
        if (syncPropsBeat == getSyncPropsBeat()) {
            return this;
        }
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), 
                                                syncPropsBeat, getBuildInfo(), getInternalProperties(), false);
    }
    
    /**
     * A null argument throws, and a value that typedEquals the current build info returns this
     * instance without bumping the version.
     */
    public InsightAgentRuntimeState withBuildInfo(InsightVersion buildInfo) {
        if (buildInfo == null) {
            throw new IllegalArgumentException("No build info provided");
        }
        
        InsightVersion  curInfo=getBuildInfo();
        if (ObjectUtil.typedEquals(buildInfo, curInfo)) {
            return this;
        }
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), getHeartbeatInterval(), 
                                                getSyncPropsBeat(), buildInfo, getInternalProperties(), false);
    }
    
    /**
     * The public entry point always rejects reserved keys; only union takes the private path that
     * allows them.
     */
    public InsightAgentRuntimeState withAdditionalProperties(Map<String, ? extends Serializable> additionalProperties) {
        return withAdditionalProperties(additionalProperties, false);
    }
    /*
     * NOTE: all the different logic in case we need to update the entry set has been
     * crafted so that the object is created only if really needed 
     */
    private InsightAgentRuntimeState withAdditionalProperties(Map<String, ? extends Serializable> additionalProperties, boolean allowReservedProps) {
        // Returns this instance when there are no entries, so nothing is copied and the version
        // stays the same.
        if (MapUtil.size(additionalProperties) <= 0) {
            return this;
        }
        
        Map<String, Serializable>  allProperties=null;
        for (Map.Entry<String, ? extends Serializable> pe : additionalProperties.entrySet()) {
            String              key=pe.getKey();
            Serializable    propVal=pe.getValue();
            // prev is read from this instance rather than from the copy being built. This is still
            // correct because each key appears only once in the input map.
            Serializable       prev=getProperty(key);
            // allow certain reserved keys to be used only internally
            if (!allowReservedProps && RESERVED_KEYS.contains(key)) {
                // The reserved check runs before the null check, so even a removal request for a
                // reserved key throws.
                throw new IllegalArgumentException("withAdditionalProperties(" + key + ")[" + propVal + "] reserved property");
            }

            // if null then remove the property from the map
            if (propVal == null) {
                // A null value means removal; if the key is already absent, the entry is skipped
                // without forcing a copy.
                if (prev == null) {
                    continue;   // nothing to do
                }

                if (allProperties == null) {
                    // getProperties returns a fresh sorted copy, which is made at most once per
                    // call and only when the first real change is found.
                    allProperties = getProperties();    // copy made once, on the first modification
                }
                
                prev = allProperties.remove(key);
            } else {
                // The value is resolved before it is compared, so an input that resolves to the
                // stored value counts as unchanged.
                Serializable    value=OperationUtils.resolveOperationObject(propVal);
                if (ObjectUtil.typedEquals(value, prev)) {
                    continue;   // nothing to do
                }
    
                if (allProperties == null) {
                    allProperties=getProperties(); // copy made once, on the first modification
                }
                
                prev = allProperties.put(key, value);
            }
        }
        
        // No entry changed anything, so the caller gets the same instance and the version is not
        // bumped.
        if (allProperties == null) {
            return this;    // return the same instance if have nothing new to add
        }

        // Example: at version 5 with input {a=1, b=null}, where a already equals 1 and b exists,
        // only b is removed and the result is at version 6.
        return new InsightAgentRuntimeState(getVersion() + 1, allProperties, true);
    }
    
    /**
     * A null value is routed to withoutProperty, which applies its own empty-key and reserved-key
     * checks.
     */
    public InsightAgentRuntimeState withProperty(String key, Serializable value) {
        if (value == null) {
            return withoutProperty(key);
        }
        
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("withProperty(" + key + ")[" + value + "] bad arguments");
        }
        
        if (RESERVED_KEYS.contains(key)) {
            throw new IllegalArgumentException("withProperty(" + key + ")[" + value + "] reserved key");
        }
        
        // The comparison uses the resolved value, the same one that is stored, so setting an
        // equivalent value again is a no-op.
        Serializable effectiveValue=OperationUtils.resolveOperationObject(value);
        Serializable        prev=getProperty(key);
        if (ObjectUtil.typedEquals(effectiveValue, prev)) {
            return this;
        }
        
        Map<String, Serializable>  allProperties=getProperties(); // guaranteed to return a new Map instance
        allProperties.put(key, effectiveValue);
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                                                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }   
    
    /**
     * Both the name and the value must be non-null; the work is done by the map-based variant.
     */
    public InsightAgentRuntimeState withCollectionSetting(CollectionSettingName name, Serializable value) {
    	
    	if(name == null || value == null){
    		throw new IllegalArgumentException("withCollectionSettings(" + name + ")[" + value + "] bad arguments");
    	}
    	
    	return withCollectionSettings(Collections.singletonMap(name, value));
    }
    
    // setting a property with the same key results in overwrite
    public InsightAgentRuntimeState withCollectionSettings(Map<CollectionSettingName, ? extends Serializable> settings){

        // For any non-empty input a new instance is built and the version is bumped, even when the
        // values already match.
        if (MapUtil.size(settings)<=0) {
            return this;
        }

        Map<String, Serializable>  allProperties=getProperties(); // guaranteed to return a new Map instance;
        for(Map.Entry<CollectionSettingName, ? extends Serializable> sp: settings.entrySet()){
        	CollectionSettingName name=sp.getKey();
        	// The setting value is stored under the name's settings key. Four metadata entries
        	// under "collection.setting." + key let getCollectionProperties rebuild the name
        	// later.
        	String key = name.getCollectionSettingsKey();
        	Serializable settingValue=sp.getValue();
			Serializable value=OperationUtils.resolveOperationObject(settingValue);

        	allProperties.put(key, value);
            allProperties.put(createCollectionSettingPropertyName(key, NAME), name.getName());
            allProperties.put(createCollectionSettingPropertyName(key, PLUGIN), name.getPlugin());
            String description = name.getDescription();
            // A description entry is written only when the description is non-empty; the other
            // three metadata entries are always written.
            if(!StringUtil.isEmpty(description)){
            	allProperties.put(createCollectionSettingPropertyName(key, DESCRIPTION), name.getDescription());
            }
            allProperties.put(createCollectionSettingPropertyName(key, INFORMATIONAL), name.isInformational());
        }
        
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }
    
    /**
     * Replaces rather than appends: all existing "trace.exclude.path." entries are dropped from
     * the copy first, then the new patterns are added.
     */
    public InsightAgentRuntimeState withExcludeTraceByPath(Collection<String> paths) {
        Map<String, Serializable>  allProperties=getProperties(); // guaranteed to return a new Map instance;
        // remove any previous associations - collected first since the key set is being iterated
        Collection<String>  toRemove=null;
        // Keys are gathered into a separate list because removing them while iterating keySet
        // would break the iteration.
        for (String key : allProperties.keySet()) {
            if (!key.startsWith(TRACE_FILTER_KEY_PREFIX)) {
                continue;
            }
            
            if (toRemove == null) {
                toRemove = new LinkedList<String>();
            }
            
            toRemove.add(key);
        }
        MapUtil.removeAll(allProperties, toRemove);

        // When no paths are given, the result is either this instance (nothing was removed) or a
        // new instance with every exclusion cleared.
        if (ListUtil.size(paths) <= 0) {
            if (ListUtil.size(toRemove) <= 0) {
                return this;    // no op
            }
        } else {
            Set<String> excluded=null;
            // Empty patterns and repeats are skipped, so ["/a", "", "/a"] stores a single entry
            // for "/a".
            for (String pattern : paths) {
                if (StringUtil.isEmpty(pattern)) {
                    continue;   // debug breakpoint
                }
                
                if (excluded != null) {
                    if (excluded.contains(pattern)) {
                        continue;   // debug breakpoint
                    }
                } else {
                    excluded = new TreeSet<String>();
                }
                
                // Each key embeds the current time and the pattern hash, so calling again with the
                // same patterns yields different keys and a new version.
                String key = generateExclusionPatternKey(pattern);
                allProperties.put(key, pattern);
                excluded.add(pattern);
            }
        }
                
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                                                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }
    
    /**
     * Rejects null and wraps the descriptor in a one-element list for withPluginSet.
     */
    public InsightAgentRuntimeState withPlugin(PluginDescriptor plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin descriptor");
        }

        return withPluginSet(Collections.singletonList(plugin));
    }

    public InsightAgentRuntimeState withPluginSet(PluginDescriptor ... plugins) {
        if ((plugins == null) || (plugins.length <= 0)) {
            return this;    // no op
        }
        
        return withPluginSet(Arrays.asList(plugins));
    }

    public InsightAgentRuntimeState withPluginSet(Collection<? extends PluginDescriptor> pluginsList) {
        if (ListUtil.size(pluginsList) <= 0) {
            return this;    // no op
        }
        
        // Sized for four entries per plugin plus one.
        Map<String, String>  pluginProps=new HashMap<String, String>(1 + (pluginsList.size() * 4/* name, version, href, publisher*/));
        for (PluginDescriptor plugin : pluginsList) {
            String  pluginName=plugin.getName();
            // Example: plugin "jdbc" at version "1.0" writes "plugin.name.jdbc"="jdbc" and
            // "plugin.jdbc.version"="1.0", along with its href and publisher keys.
            pluginProps.put(PLUGIN_NAME_PREFIX + pluginName, pluginName);
            pluginProps.put(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_VERSION, plugin.getVersion());
            pluginProps.put(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_HREF, plugin.getHref());
            pluginProps.put(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_PUBLISHER, plugin.getPublisher());
        }
        
        // Goes through withAdditionalProperties, so unchanged plugins cause no new version, and a
        // null version, href or publisher removes that key.
        return withAdditionalProperties(pluginProps);
    }

    /**
     * Varargs form; it only wraps the array as a list.
     */
    public InsightAgentRuntimeState withCurrentNodes(InsightNodeType ... nodes) {
        return withCurrentNodes(Arrays.asList(nodes));
    }

    public InsightAgentRuntimeState withCurrentNodes(Collection<InsightNodeType> nodes) {
        Map<String, Serializable>   allProperties;
        if (ListUtil.size(nodes) > 0) {
            // EnumSet.copyOf removes duplicates and iterates in ordinal order, so {B, A, B} is
            // stored as "A+B" when A is declared first.
            Set<InsightNodeType>    nodeSet=EnumSet.copyOf(nodes);
            StringBuilder   sb=new StringBuilder(nodeSet.size() * 8);
            for (InsightNodeType  node : nodeSet) {
                if (sb.length() > 0) {
                    sb.append('+');   // same separator as parsed by getCurrentNodes
                }
                    
                sb.append(node.name());
            }
            
            allProperties=getProperties(); // guaranteed to return a new Map instance

            allProperties.put(INSIGHT_NODE_TYPES, sb.toString());
        } else {
            // An empty or missing collection clears the key, and returns this instance when the
            // key was already absent.
            Serializable    prev=getProperty(INSIGHT_NODE_TYPES);
            if (prev == null) {
                return this;
            }

            allProperties=getProperties(); // guaranteed to return a new Map instance
            allProperties.remove(INSIGHT_NODE_TYPES);
        }
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                                                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }

    /**
     * Missing or reserved keys throw; removing an absent key returns this instance.
     */
    public InsightAgentRuntimeState withoutProperty(String key) {
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("withoutProperty(" + key + ") missing key");
        }
        
        if (RESERVED_KEYS.contains(key)) {
            throw new IllegalArgumentException("withoutProperty(" + key + ") reserved key");
        }
        
        Serializable    value=getProperty(key);
        if (value == null) {
            return this;    // no op
        }
        
        Map<String, Serializable>  allProperties=getProperties(); // guaranteed to return a new Map instance
        // Removal happens on the sorted copy, so this instance's map is left unchanged.
        value = allProperties.remove(key);
        if (value == null) {
            return this;
        }
        
        return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                                                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }
    
    /**
     * Removes the setting value and all four of its metadata entries together, so no orphaned
     * metadata remains.
     */
    public InsightAgentRuntimeState withoutCollectionSetting(CollectionSettingName name){
    	if(name == null) {
    		throw new IllegalArgumentException("No name specified");
    	}
    	
    	String settingKey=name.getCollectionSettingsKey();
    	String[]	mapKeys={ 
    				settingKey, 
    				createCollectionSettingPropertyName(settingKey, NAME),
    				createCollectionSettingPropertyName(settingKey, PLUGIN),
    				createCollectionSettingPropertyName(settingKey, DESCRIPTION),
    				createCollectionSettingPropertyName(settingKey, INFORMATIONAL)
    	};
    	// A copy and a version bump happen only if at least one of the five keys is present.
    	boolean		createNewInstance=false;
    	for (String key : mapKeys) {
    		if (getProperty(key) != null) {
    			createNewInstance = true;
    			break;
    		}
    	}
    	
    	if (!createNewInstance) {
    		return this;	// no op
    	}

    	Map<String, Serializable>  allProperties=getProperties(); // guaranteed to return a new Map instance
    	for (String key : mapKeys) {
    		allProperties.remove(key);
    	}

    	return new InsightAgentRuntimeState(getVersion() + 1, getMaxTracesSentPerMinute(), 
                getHeartbeatInterval(), getSyncPropsBeat(), getBuildInfo(), allProperties, true);
    }
    
    /**
     * Reports the entries of other that are missing here or hold a different value. Entries
     * present only in this instance are not reported.
     */
    public InsightAgentRuntimeState diffAdded(InsightAgentRuntimeState other) {
        return new InsightAgentRuntimeState(diffAdded(other.getInternalProperties()), true);
    }
    
    /**
     * Example: this {a=1, b=2} and other {a=1, b=3, c=4} give {b=3, c=4}. A null other gives an
     * empty map.
     */
    private Map<String, Serializable> diffAdded(Map<String, ? extends Serializable> other) {
        Map<String, Serializable>   diff=new TreeMap<String, Serializable>();
        if (other == null) {
            return diff;
        }
        
        for (Map.Entry<String, ? extends Serializable> oe : other.entrySet()) {
            String              key=oe.getKey();
            Serializable      value=oe.getValue();
            Serializable       currentValue=getProperty(key);
            
            // Null values in other are never copied, so the result cannot express a removal.
            if (    (value != null) // don't allow null values
                 && ((currentValue == null) || (!value.equals(currentValue)))) {
                diff.put(key, value);
            }
        }

        return diff;            
    }
    
    /**
     * Returns this instance for no states; otherwise it delegates to the collection form.
     */
    public InsightAgentRuntimeState union(InsightAgentRuntimeState ... states) {
        if (ArrayUtil.length(states) <= 0) {
            return this;    // no op
        }
        
        return union(Arrays.asList(states));
    }
    
    /**
     * Folds each state into the running result in order, so for a shared key the later state's
     * value wins.
     */
    public InsightAgentRuntimeState union(Collection<InsightAgentRuntimeState> states) {
        if (ListUtil.size(states) <= 0) {
            return this;    // no op
        }
        
        InsightAgentRuntimeState   union=this;
        for (InsightAgentRuntimeState state : states) {
            // Reserved keys are allowed here, but the version written is always the running
            // result's version plus one. Example: this at 3 merged with a differing state at 7
            // gives 4.
            union = union.withAdditionalProperties(state.getInternalProperties(), true);
        }
        
        return union;
    }
    
    /**
     * Reads the version as a Number and returns 0 if it is missing or not numeric.
     */
    public long getVersion() {
        return getLong(VERSION_KEY, DEFAULT_VERSION);
    }
    
    public long getMaxTracesSentPerMinute() {
        return getLong(MAX_TRACES_SENT_PER_MINUTE_KEY, DEFAULT_MAX_TRACES);
    }
    
    public long getHeartbeatInterval() {
        return getLong(HEARTBEAT_INTERVAL_KEY, DEFAULT_HEARTBEAT_INTERVAL);
    }
    
    public long getSyncPropsBeat() {
        return getLong(SYNC_PROPS_BEAT_INTERVAL_KEY, DEFAULT_SYNC_PROPS_BEAT_INTERVAL);
    }

    /**
     * Parses the '+'-joined names written by withCurrentNodes. A name that is not an
     * InsightNodeType constant makes valueOf throw IllegalArgumentException.
     */
    public Set<InsightNodeType> getCurrentNodes() {
        String  value=getProperty(INSIGHT_NODE_TYPES, String.class);
        if (StringUtil.isEmpty(value)) {
            return Collections.emptySet();
        }
        
        // A single name skips the split and uses EnumSet.of directly.
        if (value.indexOf('+') < 0) {
            return EnumSet.of(InsightNodeType.valueOf(value));
        } else {
            String[]                names=value.split("\\+");
            Set<InsightNodeType>    nodes=EnumSet.noneOf(InsightNodeType.class);
            for (String name : names) {
                nodes.add(InsightNodeType.valueOf(name));
            }
              
            return nodes;
        }
    }

    /**
     * Only Number values count, so a stored String "5" yields the default rather than 5.
     */
    public long getLong(String key, long defaultValue) {
        Number  n=getProperty(key, Number.class);
        if (n == null) {
            return defaultValue;
        }
        
        return n.longValue();
    }
    
    /**
     * Narrows through intValue before widening to the long return type, so a stored Long of
     * 4294967301 reads back as 5.
     */
    public long getInt(String key, int defaultValue) {
        Number  n=getProperty(key, Number.class);
        if (n == null) {
            return defaultValue;
        }
        
        return n.intValue();
    }

    /**
     * Any Number type converts; a missing key or a non-number returns the default.
     */
    public double getDouble(String key, double defaultValue) {
        Number  n=getProperty(key, Number.class);
        if (n == null) {
            return defaultValue;
        }
        
        return n.doubleValue();
    }
    
    public float getFloat(String key, float defaultValue) {
        Number  n=getProperty(key, Number.class);
        if (n == null) {
            return defaultValue;
        }
        
        return n.floatValue();
    }
    
    /**
     * Returns null when the key is missing, empty or not a String.
     */
    public <E extends Enum<E>> E getEnum(String key, Class<E> clazz) throws IllegalArgumentException {
        return getEnum(key, clazz, null);
    }

    /**
     * An empty, missing or non-String value gives the default; an unknown constant name throws
     * IllegalArgumentException from Enum.valueOf.
     */
    public <E extends Enum<E>> E getEnum(String key, Class<E> clazz, E defaultValue) throws IllegalArgumentException {
        String  name=getProperty(key, String.class);
        if (StringUtil.isEmpty(name)) {
            return defaultValue;
        }
        
        return Enum.valueOf(clazz, name);
    }
    
    /**
     * Typed read with a null default.
     */
    public <T> T getProperty(String key, Class<T> valueType) {
        return getProperty(key, valueType, null);
    }
    
    /**
     * Returns the default on a type mismatch instead of throwing ClassCastException, so getLong
     * and the other numeric readers can probe with Number.class.
     */
    public <T> T getProperty(String key, Class<T> valueType, T defaultValue) {
        Object  value=getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        
        if (!valueType.isAssignableFrom(value.getClass())) {
            return defaultValue;
        }
        
        return valueType.cast(value);
    }
    
    /**
     * Raw lookup in the live map that the other readers build on.
     */
    public Serializable getProperty(String key) {
        return properties.get(key);
    }
    
    /**
     * Treats the stored heartbeat interval as milliseconds and converts it through TimeUtil.
     */
    public int getHeartbeatIntervalSeconds() {
        return TimeUtil.millisToSeconds(getHeartbeatInterval());
    }

    /**
     * A new InsightVersion is built from the two stored strings on each call. withBuildInfo
     * compares against this rebuilt value.
     */
    public InsightVersion getBuildInfo() {
        return new InsightVersion(StringUtil.safeToString(properties.get(BUILD_INFO_VERSION_KEY)),
                                StringUtil.safeToString(properties.get(BUILD_INFO_TIMESTAMP_KEY))); 
    }
    
    /**
     * Rejects a null name; otherwise it is a direct lookup under the name's settings key, with no
     * metadata involved.
     */
    public Serializable getCollectionSettingValue(CollectionSettingName name){

        if(name == null){
            throw new IllegalArgumentException("No setting name provided");
        }

    	return properties.get(name.getCollectionSettingsKey());
    }
    
    /**
     * Scans for keys under "insight.collection" and rebuilds a CollectionSettingName for each one,
     * keeping its value.
     */
    public Map<CollectionSettingName, Serializable> getCollectionProperties(){
    	Map<CollectionSettingName, Serializable> cp=new HashMap<CollectionSettingName, Serializable>();

    	for(Map.Entry<String, Serializable> pe: properties.entrySet()){
    		String key=pe.getKey();
    		CollectionSettingName csname;

    		if(key.startsWith(COLLECTION_SETTINGS_PREFIX)){
    			Serializable name=properties.get(COLLECTION_SETTINGS_METADATA_PREFIX+key+NAME);
    			Serializable plugin=properties.get(COLLECTION_SETTINGS_METADATA_PREFIX+key+PLUGIN);
                Serializable description=properties.get(COLLECTION_SETTINGS_METADATA_PREFIX+key+DESCRIPTION);
                Serializable infoSetting=properties.get(COLLECTION_SETTINGS_METADATA_PREFIX+key+INFORMATIONAL);

    			// Stored metadata is used only when both the name and plugin entries exist; the
    			// description and info entries may be missing.
    			if((name != null) && (plugin != null)){

    				csname = createCollectionSettingName(name, plugin, description, infoSetting);
    			} else{
    				// Without metadata the name is looked up by key, and a null result drops that
    				// setting from the returned map.
    				csname=CollectionSettingName.getCollectionSettings(key);
    			}
    			if(csname != null){
    				cp.put(csname, pe.getValue());
    			}
    		}
    	}

    	return cp;
    }

    /**
     * Match a set of name and plugin values to a
     * {@link CollectionSettingName} instance
     * @param nameValue The {@link Serializable} name value
     * @param pluginValue The {@link Serializable} plugin value - if it contains
     * a '.' the part after the first dot is moved to the name
     * @param descValue The {@link Serializable} description value - may be <code>null</code>
     * @param infoValue The {@link Serializable} informational value - may be <code>null</code>
     * @return The matched {@link CollectionSettingName}
     */
    static final CollectionSettingName createCollectionSettingName(Serializable nameValue, Serializable pluginValue,
    		Serializable descValue, Serializable infoValue){

    	// the informational attribute may be missing
    	boolean isInfo = (infoValue == null) ? false : CollectionSettingsRegistry.getBooleanSettingValue(infoValue);
        String name = StringUtil.safeToString(nameValue);
        String plugin = StringUtil.safeToString(pluginValue);
        // if plugin contains a '.', then we need to split it.
        if(plugin.indexOf('.') > -1){
        	// Example: plugin "jdbc.pool" with name "size" becomes plugin "jdbc" with name
        	// "pool.size".
        	Matcher m=DOTS_PATTERN.matcher(plugin);
        	if (m.find()) {
        		plugin=m.group(1);
        		String dots=m.group(2);
        		name=dots + '.' + name;
        	}
        }
    	
    	// A missing description is passed through safeToString, the same as the name and plugin
    	// values.
    	return new CollectionSettingName(name, plugin, StringUtil.safeToString(descValue), isInfo);
    }
    
    /**
     * Rebuilds one descriptor per "plugin.name." key, using that key's value as the name for
     * looking up the other three entries.
     */
    public Set<PluginDescriptor> getPlugins()
    {
        Set<PluginDescriptor>   plugins=new HashSet<PluginDescriptor>();
        for (Map.Entry<String, Serializable> pe : properties.entrySet()) {
            String  key=pe.getKey();
            if (key.startsWith(PLUGIN_NAME_PREFIX)) {
                // the value is the name of the plugin
                String  pluginName=StringUtil.safeToString(pe.getValue());
                // A missing info entry is passed through safeToString rather than skipped.
                String   pluginVersion=StringUtil.safeToString(properties.get(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_VERSION));
                String    pluginHref=StringUtil.safeToString(properties.get(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_HREF));
                String    pluginPublisher=StringUtil.safeToString(properties.get(PLUGIN_INFO_PREFIX + pluginName + PLUGIN_PUBLISHER));
                plugins.add(new PluginDescriptor(pluginName, pluginVersion, pluginPublisher, pluginHref));
            }
        }
        
        return plugins;
    }
    
    /**
     * Collects the stored pattern values, not the keys, into a sorted set, skipping empty values
     * and duplicates.
     */
    public Set<String> getExcludeTraceByPath()
    {        
        Set<String> excluded=null;
        for (Map.Entry<String, Serializable> pe : properties.entrySet()) {
            String  key=pe.getKey();
            if (!key.startsWith(TRACE_FILTER_KEY_PREFIX)) {
                continue;
            }
            
            if (excluded == null) {
                excluded = new TreeSet<String>();
            }
            
            String  pattern=StringUtil.safeToString(pe.getValue());
            if (StringUtil.isEmpty(pattern)) {
                continue;
            }
            
            if (!excluded.add(pattern)) {
                continue;   // debug breakpoint
            }
        }
        
        // Returns an empty set when no exclusion keys exist at all.
        if (excluded == null) {
            return Collections.emptySet();
        }
        
        return excluded;
    }
    
    /**
     * Returns a new sorted copy on every call; the with methods depend on this to change a map
     * without touching this instance.
     */
    public Map<String, Serializable> getProperties() {
        return new TreeMap<String, Serializable>(getInternalProperties());
    }
    // WARNING - to be used *carefully* in place of withAdditionalProperties - no checks are made
    private void setProperties(Map<String, Serializable> newProperties) {
        properties = newProperties;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class and then compares the two raw maps, so the version and
        // every free-form entry affect equality.
        if (obj == null) return false;
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        
        final InsightAgentRuntimeState other = (InsightAgentRuntimeState) obj;
        return MapUtil.compareMaps(this.getInternalProperties(), other.getInternalProperties());
    }

    @Override
    public int hashCode() {
        // The hash comes only from the entry count, which equal maps share.
        return MapUtil.size(getInternalProperties());
    }

    @Override
    public String toString() {
        // Prints the raw map, reserved keys included.
        return "InsightAgentRuntimeState{properties=" + getInternalProperties() + '}';
    }

    /**
     * WARNING - MUST BE USED ONLY FOR INSTANCES THAT DO NOT NEED TO BE MODIFIED IN ANY WAY
     * @return The <U>original</U> internal properties map
     */
    Map<String, Serializable> getInternalProperties() {
        // Returns the live map, not a copy. Callers here only read it or pass it on to code that
        // copies it first.
        return properties;
    }
    
    /**
     * Delegates using the name's settings key.
     */
    public static String createCollectionSettingPropertyName(CollectionSettingName name, String type) {
        return createCollectionSettingPropertyName((name == null) ? null : name.getCollectionSettingsKey(), type);
    }
    
    /**
     * Example: key "k" with type ".plugin" gives "collection.setting.k.plugin". An empty type
     * throws IllegalArgumentException.
     */
    public static String createCollectionSettingPropertyName(String key, String type) {
        if (StringUtil.isEmpty(type) || StringUtil.isEmpty(type)) {
            throw new IllegalArgumentException("createCollectionSettingPropertyName(" + key + ")[" + type + "] incomplete specification");
        }
        
        return COLLECTION_SETTINGS_METADATA_PREFIX + key + type;
    }
    
    /**
     * An empty or null pattern is returned unchanged instead of a key; withExcludeTraceByPath
     * filters those out before calling this.
     */
    public static final String generateExclusionPatternKey (String pattern) {
        if (StringUtil.isEmpty(pattern)) {
            return pattern;
        }
        
        // Math.abs keeps negative values from adding an extra '-' to each dot-separated part of
        // the key.
        return TRACE_FILTER_KEY_PREFIX + Math.abs(System.currentTimeMillis()) 
                                        + "." + Math.abs(System.nanoTime()) 
                                        + "." + Math.abs(pattern.hashCode());
    }

    
    /**
     * Compares decoded views instead of raw maps: build info, collection settings, nodes,
     * heartbeat, trace rate, plugins and version.
     */
    public static final boolean compareMembers (InsightAgentRuntimeState s1, InsightAgentRuntimeState s2) {
        if (s1 == s2) {
            return true;
        }
        
        // The sync-props beat, exclusion paths and free-form properties are not compared, so
        // states that differ only in those count as equal here but not under equals.
        return  ObjectUtil.typedEquals(s1.getBuildInfo(), s2.getBuildInfo()) 
             && MapUtil.compareMaps(s1.getCollectionProperties(), s2.getCollectionProperties())
             && ListUtil.compareCollections(s1.getCurrentNodes(), s2.getCurrentNodes())
             && (s1.getHeartbeatInterval() == s2.getHeartbeatInterval())
             && (s1.getMaxTracesSentPerMinute() == s2.getMaxTracesSentPerMinute())
             && ListUtil.compareCollections(s1.getPlugins(), s2.getPlugins())
             && (s1.getVersion() == s2.getVersion())
             ;
    }
}
