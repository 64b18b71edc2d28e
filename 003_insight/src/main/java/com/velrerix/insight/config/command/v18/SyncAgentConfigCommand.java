/*
 * Builds and reads back a flat map of string keys to Serializable values describing agent
 * configuration, stamped with the fixed version 1.8.0. Setters encode each kind of setting under
 * its own dotted key scheme: per-agent and global collection settings, numbered exclude paths,
 * numbered napdex rules split into three keys each, and a trace-per-minute limit. Getters find
 * their keys again by prefix, regex or index probing and rebuild typed values, so the write and
 * read sides must keep the same key formats.
 */
package com.velrerix.insight.config.command.v18;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.plugin.CollectionSettingCandidate;
import com.velrerix.insight.plugin.CollectionSettingGroup;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.Versioned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;
import java.util.regex.Pattern;

/**
 * Synchronizes the Agent's configs with that of the Server. Contains a map of configuration elements 
 * (typically Global and Agent-specific) to be used to inform the Agent configs.
 */
public class SyncAgentConfigCommand implements Command, Versioned {
	
	/**
	 * Every key starts with one of these two scopes and a dot; getAllAgentsSettings uses the agent
	 * prefix to pick out per-agent entries.
	 */
	private static final String GLOBAL_SCOPE_PREFIX = "global.config";
	private static final String AGENT_SCOPE_PREFIX = "agent.config";
	
	// Each setting has the following format: [global or agent X]+"insight.collection."+Setting key
	private static final String COLLECTION_SETTING_PREFIX = "insight.collection";
	
	/**
	 * Full key is global.config.traces.per.minute; it lacks the insight.collection segment, so the
	 * collection-setting getters never return it.
	 */
	private static final String MAX_NUMBER_OF_TRACES_PER_MINUTE_KEY=GLOBAL_SCOPE_PREFIX + ".traces.per.minute";
	// Exclude trace paths are encoded as: exclude.path.1=<Path>, exclude.path.2=<Path>...
	private static final String EXCLUDE_TRACE_PATH_LIST_PREFIX = GLOBAL_SCOPE_PREFIX + ".exclude.path.";

	// Napdex Trace Tag Rules are encoded as:
	// napdex.rule.1.{precedence, pattern, threshold},napdex.rule.2.{precedence, pattern, threshold}, ...
	private static final String NAPDEX_TRACE_TAG_RULE_PREFIX = GLOBAL_SCOPE_PREFIX + ".napdex.rule.";
	
	 // Sub-suffixes of NAPDEX_TRACE_TAG_RULE_PREFIX
	private static final String PATTERN_SUFFIX=".pattern", THRESHOLD_SUFFIX=".threshold", PRECEDENCE_SUFFIX=".precedence";
	
	private static final long serialVersionUID = 782715347422044543L;
	/**
	 * Single store for every setting, written by all setters and parsed by all getters; its
	 * iteration order is unspecified, which is why the key-list helpers sort.
	 */
	private HashMap<String, Serializable> configuration = new HashMap<String, Serializable>();
    	
    /*
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
	@Override
	public CommandType getCommandType() {
		return CommandType.CONTROL;
	}
	
	/**
	 * Adds one agent-scoped entry per agent of the group, passing the group itself as the
	 * candidate, so each agent receives the group's own name and value.
	 */
	public void addAgentCollectionSettings(CollectionSettingGroup collGroup) {
		for (ServerResource sr: collGroup.getAgents()) {
			addAgentCollectionSettings(collGroup, sr);
		}
	}
	
	/**
	 * Key layout is agent.config.<label>.insight.collection.<setting key>, so label web1 and key
	 * javaee.x give agent.config.web1.insight.collection.javaee.x; repeating a label and setting
	 * replaces the earlier value.
	 */
	public void addAgentCollectionSettings(CollectionSettingCandidate value, ServerResource agentResource) {
    	StringBuffer key = new StringBuffer(AGENT_SCOPE_PREFIX);
    	key.append(".")
		    .append(agentResource.getLabel()).append(".").append(COLLECTION_SETTING_PREFIX)
		    .append(".").append(value.getName().getKey());
        configuration.put(key.toString(), value.getValue());
    }
	
	/**
	 * Writes one key global.config.insight.collection.<group key> holding the value of the group's
	 * candidate, replacing any earlier value for that key.
	 */
	public void addGlobalCollectionSettings(CollectionSettingGroup collGroup) {
		StringBuffer key = new StringBuffer(GLOBAL_SCOPE_PREFIX);
		key.append(".").append(COLLECTION_SETTING_PREFIX).append(".").append(collGroup.getName().getKey());
        configuration.put(key.toString(), collGroup.getCandidate().getValue());
	}

	
	/**
	 * Groups every agent-scoped entry by server name, turning each key back into a
	 * CollectionSettingName; the order of pairs within one server follows the map's iteration
	 * order.
	 */
	public Map<ServerName, Collection<KeyValPair<CollectionSettingName,Serializable>>> getAllAgentsSettings() {
		Map<ServerName,Collection<KeyValPair<CollectionSettingName,Serializable>>> settings = null;
		for (Map.Entry<String, Serializable> e : configuration.entrySet()) {
			String key = e.getKey();
			if (! key.startsWith(AGENT_SCOPE_PREFIX)) {
				continue;
			}
			/* location inside the name where the setting name starts
			 * e.g. for agent.config.agentName.insight.collection.javaee.something, it would be pointing at i (just before insight)
			 * 
			 * the offset is "agent.config".length + 1 ("+1" for the "." after "agent.config")
			 */
			String keySpecificPart = key.substring(AGENT_SCOPE_PREFIX.length()+1);
			// Worked example: agent.config.web1.insight.collection.javaee.x leaves
			// web1.insight.collection.javaee.x, so settingNamePos is 5, agentName is web1 and
			// keyName is insight.collection.javaee.x. A key without that segment gives -1 and the
			// next substring throws StringIndexOutOfBoundsException.
			int settingNamePos = keySpecificPart.indexOf(COLLECTION_SETTING_PREFIX);
			String agentName= keySpecificPart.substring(0,settingNamePos-1); // -1 to remove the . after agentName 
			String keyName = keySpecificPart.substring(settingNamePos);
			CollectionSettingName setting = CollectionSettingName.getCollectionSettings(keyName);
			// A name that does not resolve aborts the whole conversion instead of being skipped.
			if (setting == null) { 
				throw new UnknownFormatConversionException("Bad key name: " + keyName);
			}
			
			ServerName serverName = ServerName.valueOf(agentName); // Resolves the agent's server name
			if (settings == null) {
				settings = new HashMap<ServerName, Collection<KeyValPair<CollectionSettingName,Serializable>>>();
			}
			// get the collection of keyVal - if not present, create an empty one
			Collection<KeyValPair<CollectionSettingName, Serializable>> values = settings.get(serverName);
			if (values == null) {
				values = new LinkedList<KeyValPair<CollectionSettingName, Serializable>>();
				settings.put(serverName, values);
			}
			values.add(new KeyValPair<CollectionSettingName, Serializable>(setting, e.getValue()));
		}
		// With no agent-scoped keys callers get an immutable empty map, otherwise the mutable map
		// built above.
		if (settings == null) {
			return Collections.emptyMap();
		} else {
			return settings;
		}
	}
	
	/**
	 * Selects keys under agent.config.<label>.insight.collection. but strips only
	 * agent.config.<label>., so each name is resolved as insight.collection.<key>, the same form
	 * getAllAgentsSettings resolves.
	 */
	public Map<CollectionSettingName,Serializable> getAgentCollectionSettings(ServerResource sr) {
		StringBuffer agentPrefix = new StringBuffer(AGENT_SCOPE_PREFIX).append(".").append(sr.getLabel()).append(".");
		StringBuffer prefix = new StringBuffer(agentPrefix).append(COLLECTION_SETTING_PREFIX).append(".");
		List<String> settings = this.createPrefixKeyList(prefix.toString());
		return getCollectionSettings(settings,agentPrefix.toString());
	}
		
	/**
	 * Same scheme as the agent variant with global.config. stripped; the trace limit, exclude
	 * paths and napdex rules lack the insight.collection segment and are left out.
	 */
	public Map<CollectionSettingName,Serializable> getGlobalScopedConfiguration() {
		
		StringBuffer GlobalPrefix = new StringBuffer(GLOBAL_SCOPE_PREFIX).append(".");
		StringBuffer prefix = new StringBuffer(GlobalPrefix).append(COLLECTION_SETTING_PREFIX).append(".");
		List<String> settings = this.createPrefixKeyList(prefix.toString());
	    return getCollectionSettings(settings,GlobalPrefix.toString());
	}
	
	private Map<CollectionSettingName,Serializable> getCollectionSettings(List<String> keys, String prefix) {
	    Map<CollectionSettingName,Serializable> settings = new HashMap<CollectionSettingName,Serializable>();
		for( String setting : keys) {
			settings.put(CollectionSettingName.getCollectionSettings(setting.substring(prefix.length())), 
		            configuration.get(setting));
		}
	    return settings;
	}
	    
    /**
     * Sets an updated trace exclude path pattern list
     * @param excludeTracePatternList Updated trace exclude path pattern list
     */
    public void setExcludeTracePathList(List<String> excludeTracePatternList) {
        // Paths are numbered from 1 in list order, so [/a, /b] becomes
        // global.config.exclude.path.1=/a and global.config.exclude.path.2=/b.
        int index = 1;
        for (String path : excludeTracePatternList) {
            configuration.put(EXCLUDE_TRACE_PATH_LIST_PREFIX + index, path);
            index++;
        }
    }
    
    public void setMaxNumberOfTracesPerMinute(int maxNumberOfTracesPerMinute) {
        // Stored widened to a Long; the getter reads it back through Number, so the boxed type
        // only needs to be numeric.
        configuration.put(MAX_NUMBER_OF_TRACES_PER_MINUTE_KEY, (long) maxNumberOfTracesPerMinute);
    }

    /**
     * Each rule takes three keys sharing one index from 1, such as
     * global.config.napdex.rule.1.pattern, .threshold and .precedence; precedence is widened to
     * long before boxing.
     */
    public void setNapdexTraceTagRules(List<NapdexTraceTagRule> napdexTraceTagRules) {
        int index = 1;
        for (NapdexTraceTagRule napdexTraceTagRule : napdexTraceTagRules) {
            configuration.put(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PATTERN_SUFFIX, napdexTraceTagRule.getPattern());
            configuration.put(NAPDEX_TRACE_TAG_RULE_PREFIX+index+THRESHOLD_SUFFIX, napdexTraceTagRule.getThreshold());
            configuration.put(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PRECEDENCE_SUFFIX, (long) napdexTraceTagRule.getPrecedence());
            index++;
        }
    }
    public List<NapdexTraceTagRule> getNapdexTraceTagRules() {
        List<NapdexTraceTagRule> rules = new LinkedList<NapdexTraceTagRule>();
        int index=1;
       
        Serializable pattern=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PATTERN_SUFFIX);
        Serializable threshold=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+THRESHOLD_SUFFIX);
        Serializable precedence=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PRECEDENCE_SUFFIX);
        // Reading stops at the first index where any of the three keys is absent, so rules past a
        // gap are not returned; a pattern that is not a String throws ClassCastException.
        while (pattern != null && threshold != null && precedence != null) {
            rules.add(
                    new NapdexTraceTagRule(
                            ((Number) precedence).intValue(),
                            (String) pattern,
                            ((Number) threshold).longValue()));
            
            index++;
            pattern=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PATTERN_SUFFIX);
            threshold=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+THRESHOLD_SUFFIX);
            precedence=configuration.get(NAPDEX_TRACE_TAG_RULE_PREFIX+index+PRECEDENCE_SUFFIX);
        }
        
        return rules;
    }
	
    /**
     * Returns a list of Trace Exclude Path patterns
     * @return List of Trace Exclude Patterns
     */
    public List<String> getExcludeTracePathList() {
    	// Values under non-numeric suffixes are ignored, and each value is cast to String.
    	return createSortedValueList(EXCLUDE_TRACE_PATH_LIST_PREFIX, String.class);
        
    }
    
    /**
     * A missing limit reads as 0; a non-numeric value throws ClassCastException.
     */
    public long getMaxNumberOfTracesPerMinute() {
        Object val= configuration.get(MAX_NUMBER_OF_TRACES_PER_MINUTE_KEY);
        if (val == null) { 
            return 0;
        } else {
            return ((Number) val).longValue();
        }
    }
    
    private List<String> createPrefixKeyList(String prefix) {
        Pattern pattern = Pattern.compile(prefix + ".*");
        return createKeyList(pattern);
    }
    
    /**
     * Goes over all the enumerated keys added to the Map
     * @param prefix The Key prefix
     * @return List of enumerated-sorted keys
     */
    private List<String> createEnumeratedKeyList(String prefix) {
        // Keeps only keys whose entire remainder after the prefix is one or more digits, so
        // exclude.path.1 matches while exclude.path.1.x does not.
        Pattern pattern = Pattern.compile(prefix + "[0-9]+");
        return createKeyList(pattern);
    }
    
    private List<String> createKeyList(Pattern pattern) {
        List<String> keyList = new LinkedList<String>();
        for (String key : configuration.keySet()) {
            if (pattern.matcher(key).matches()) {
                keyList.add(key);
            }
        }
        
        // Keys are sorted by String natural order, so the returned list does not depend on the
        // HashMap's iteration order.
        Collections.sort(keyList);
        return keyList;
    }
    
    /**
     * Class.cast throws ClassCastException when a stored value is not of valueClass; values keep
     * the order of the sorted keys.
     */
    private <T> List<T> createSortedValueList(String prefix, Class<T> valueClass) {
        List<String> keys = createEnumeratedKeyList(prefix);
        List<T> valueList = new ArrayList<T>(keys.size());
        for (String key : keys) {
            valueList.add(valueClass.cast(configuration.get(key)));
        }
        
        return valueList;
    }
    
    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the version's hash with the entry count only, so commands that differ in values
        // but not in size hash alike.
        return ObjectUtil.hashCode(getVersion()) + MapUtil.size(configuration);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        SyncAgentConfigCommand other = (SyncAgentConfigCommand) obj;
        // The version is a constant, so in practice equality comes down to comparing the two
        // configuration maps.
        return ObjectUtil.typedEquals(getVersion(), other.getVersion())
            && MapUtil.compareMaps(configuration, other.configuration)
            ;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SyncAgentConfigCommand{configuration=" + configuration + '}';
    }

    /*
     * @see com.velrerix.insight.util.Versioned#getVersion()
     */
    @Override
    public String getVersion() {
        return "1.8.0";
    }
}
