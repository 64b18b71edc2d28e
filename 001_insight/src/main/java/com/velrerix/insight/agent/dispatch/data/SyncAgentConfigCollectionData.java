/*
 * Configuration-sync message pushed to an agent. It holds the trace paths to exclude, an advised
 * trace limit, global settings, per-server local settings and extra runtime properties. The
 * constructor copies the inputs. Global map entries are converted into a list of
 * LocalCollectionSetting. Local settings are re-keyed by the server's name string, and empty
 * entries are dropped. The getters rebuild maps from these lists on demand: getGlobalSettingsMap
 * for globals, getAgentSettingsMap for one server. Equality compares every field, while hashing
 * mixes only the limit with collection sizes.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.MathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncAgentConfigCollectionData extends AbstractCollectionData {
	private static final long serialVersionUID = -7330036537763557857L;
	/**
	 * Copied on construction, but the getter returns this list itself, so callers can modify it.
	 */
	private List<String> _excludeTracePathList;
	private long _advisedMaxTracesToSend;
	private List<LocalCollectionSetting> _globalsList;
	/**
	 * Keyed by ServerName.getName(), not by ServerName, so getAgentSettings must convert its
	 * argument to the same string.
	 */
	private Map<String, List<LocalCollectionSetting>> _localsMap;
	private Map<String, Serializable> _extraRuntimeProperties;
	SyncAgentConfigCollectionData () {
		super();
	}

	public SyncAgentConfigCollectionData (ServerName serverName, String serverLabel,
				Collection<String> excludeTracePathList, long maxTracesToSend,
				Map<CollectionSettingName, ? extends Serializable> globals,
				Map<ServerName, ? extends Collection<KeyValPair<CollectionSettingName,Serializable>>> locals,
				Map<String, ? extends Serializable> extraRuntimeProperties)
	{
		super(serverName, serverLabel);
		// A null exclude list or null extra properties throws NullPointerException from the
		// ArrayList or HashMap copy constructor.
		_excludeTracePathList = new ArrayList<String>(excludeTracePathList);
		_advisedMaxTracesToSend = maxTracesToSend;
		// A null key or value in globals throws IllegalStateException from LocalCollectionSetting.
		_globalsList = createGlobalsList(globals);
		_localsMap = createLocalSettings(locals);
		_extraRuntimeProperties = new HashMap<String, Serializable>(extraRuntimeProperties);
	}

	public List<String> getExcludeTracePathList () {
		return _excludeTracePathList;
	}
	
	public long getAdvisedMaxTracesToSend () {
		return _advisedMaxTracesToSend;
	}

	public Map<CollectionSettingName,Serializable> getGlobalSettingsMap () {
		// Builds a new HashMap on every call, so changes to the result do not reach the stored
		// list.
		return createGlobalsMap(getGlobalSettingsList());
	}

	public List<LocalCollectionSetting> getGlobalSettingsList () {
		return _globalsList;
	}
	
	/**
	 * Returns an unmodifiable empty map when the server has no settings. Otherwise it returns a
	 * fresh map where a later duplicate setting name overwrites an earlier one.
	 */
	public Map<CollectionSettingName,Serializable> getAgentSettingsMap (ServerName serverName) {
		Collection<? extends LocalCollectionSetting> values=getAgentSettings(serverName);
		if (ListUtil.size(values) <= 0) {
			return Collections.emptyMap();
		}
		
		Map<CollectionSettingName, Serializable> result=new HashMap<CollectionSettingName, Serializable>(values.size());
		for (LocalCollectionSetting kvp : values) {
			result.put(kvp.getName(), kvp.getValue());
		}
		
		return result;
	}

	/**
	 * A null name throws IllegalArgumentException. An unknown server, or one whose settings were
	 * empty at construction and so were dropped, gets an unmodifiable empty list.
	 */
	public List<LocalCollectionSetting> getAgentSettings (ServerName serverName) {
		if (serverName == null) {
			throw new IllegalArgumentException("No server name specified");
		}
		
		Map<String, ? extends List<LocalCollectionSetting>> locals=getLocalSettingsMap();
		// Lookup is by name string, so any ServerName with the same getName() finds the same
		// entry.
		List<LocalCollectionSetting> result=locals.get(serverName.getName());
		if (result == null) {
			return Collections.emptyList();
		}
		
		return result;
	}

	public Map<String, List<LocalCollectionSetting>> getLocalSettingsMap () {
		return _localsMap;
	}

	public Map<String, Serializable> getExtraRuntimeProperties () {
		return _extraRuntimeProperties;
	}
	
	void setAdvisedMaxTracesToSend (long maxTracesToSend) {
		_advisedMaxTracesToSend = maxTracesToSend;
	}
	
	void setGlobalSettingsList (List<LocalCollectionSetting> values) {
		_globalsList = values;
	}

	void setLocalSettingsMap (Map<String, List<LocalCollectionSetting>> values) {
		_localsMap = values;
	}

	void setExtraRuntimeProperties (Map<String, Serializable> values) {
		_extraRuntimeProperties = values;
	}
	
	void setExcludeTracePathList (List<String> values) {
		_excludeTracePathList = values;
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses sizes rather than contents. Equal objects still hash alike, but for example two
		// configs with 3 different exclude paths each add the same 3.
		return super.hashCode() + MathUtil.hashValue(getAdvisedMaxTracesToSend())
			 + ListUtil.size(getExcludeTracePathList())
			 + ListUtil.size(getGlobalSettingsList())
			 + MapUtil.size(getLocalSettingsMap())
			 + MapUtil.size(getExtraRuntimeProperties())
			 ;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#isEquivalent(com.velrerix.insight.agent.dispatch.data.AbstractCollectionData)
	 */
	@Override
	protected boolean isEquivalent(AbstractCollectionData other) {
		if (!(other instanceof SyncAgentConfigCollectionData)) {
			return false;
		}
		
		SyncAgentConfigCollectionData c=(SyncAgentConfigCollectionData) other;
		// Server name, limit, exclude list, globals, locals and extra properties must all match;
		// label and timestamp are ignored.
		return super.isEquivalent(other)
			&& (getAdvisedMaxTracesToSend() == c.getAdvisedMaxTracesToSend())
			&& ListUtil.compareCollections(getExcludeTracePathList(), c.getExcludeTracePathList())
			&& ListUtil.compareCollections(getGlobalSettingsList(), c.getGlobalSettingsList())
			&& MapUtil.compareMaps(getLocalSettingsMap(), c.getLocalSettingsMap())
			&& MapUtil.compareMaps(getExtraRuntimeProperties(), c.getExtraRuntimeProperties())
			;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#toString()
	 */
	@Override
	public String toString() {
		return super.toString()
		    + ";max. trace=" + getAdvisedMaxTracesToSend()
		    + ";exclude list=" + getExcludeTracePathList()
		    + ";globals=" + getGlobalSettingsList()
		    + ";locals=" + getLocalSettingsMap()
		    + ";extra props=" + getExtraRuntimeProperties()
		    ;
	}

	/**
	 * Each map entry becomes one setting, in the map's iteration order; an empty map yields an
	 * unmodifiable empty list.
	 */
	private static List<LocalCollectionSetting> createGlobalsList (Map<CollectionSettingName, ? extends Serializable> values) {
		if (MapUtil.size(values) <= 0) {
			return Collections.emptyList();
		}
		
		List<LocalCollectionSetting> result=new ArrayList<LocalCollectionSetting>(values.size());
		for (Map.Entry<CollectionSettingName, ? extends Serializable> ve : values.entrySet()) {
			result.add(new LocalCollectionSetting(ve.getKey(), ve.getValue()));
		}
		
		return result;
	}

    /**
     * Inverse of createGlobalsList. If two settings share a name, the later one in the list wins.
     */
    private static Map<CollectionSettingName,Serializable> createGlobalsMap (Collection<? extends LocalCollectionSetting> values) {
		if (ListUtil.size(values) <= 0) {
			return Collections.emptyMap();
		}
		
		Map<CollectionSettingName, Serializable> result=new HashMap<CollectionSettingName, Serializable>(values.size());
    	for (LocalCollectionSetting setting : values) {
    		result.put(setting.getName(), setting.getValue());
    	}
    	
    	return result;
    }

    /**
     * Example: {A:[x], B:[]} becomes {"A":[x]}, since B's empty collection is skipped. Two
     * ServerName keys with the same name string collapse, and the later entry overwrites.
     */
    private static Map<String, List<LocalCollectionSetting>> createLocalSettings (Map<ServerName, ? extends Collection<KeyValPair<CollectionSettingName,Serializable>>> src) {
    	if (MapUtil.size(src) <= 0) {
    		return Collections.emptyMap();
    	}
    	
    	Map<String, List<LocalCollectionSetting>> result = new HashMap<String, List<LocalCollectionSetting>>(src.size());
    	for (Map.Entry<ServerName, ? extends Collection<KeyValPair<CollectionSettingName,Serializable>>> le : src.entrySet()) {
    		String serverName=le.getKey().getName();
    		Collection<KeyValPair<CollectionSettingName,Serializable>> values=le.getValue();
    		if (ListUtil.size(values) <= 0) {
    			continue;
    		}
    		
    		result.put(serverName, createValuesList(values));
    	}
    	
    	return result;
    }

    /**
     * Each key/value pair becomes a LocalCollectionSetting, so a null key or value throws
     * IllegalStateException.
     */
    private static List<LocalCollectionSetting> createValuesList (Collection<? extends KeyValPair<CollectionSettingName,? extends Serializable>> values) {
		if (ListUtil.size(values) <= 0) {
			return Collections.emptyList();
		}

		List<LocalCollectionSetting>	result=new ArrayList<LocalCollectionSetting>(values.size());
    	for (KeyValPair<CollectionSettingName, ? extends Serializable> kvp : values) {
    		result.add(new LocalCollectionSetting(kvp.getKey(), kvp.getValue()));
    	}
    	
    	return result;
    }
}
