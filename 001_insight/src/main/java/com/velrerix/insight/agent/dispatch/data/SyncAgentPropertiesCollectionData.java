/*
 * Message carrying a snapshot of named resource property values for one server. The map is copied
 * on construction, and every read returns a fresh copy, so neither the caller's map nor later
 * reads can change the stored one. Equality adds a map comparison to the server-name check, while
 * the hash adds only the entry count.
 */
package com.velrerix.insight.agent.dispatch.data;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

public class SyncAgentPropertiesCollectionData extends AbstractCollectionData {
	private static final long serialVersionUID = 4392969340539079712L;
	private Map<String, ResourceProperties.PropertyValue>	_props;

	SyncAgentPropertiesCollectionData () {
		super();
	}

	public SyncAgentPropertiesCollectionData (ServerName name, String label, Map<String, ? extends ResourceProperties.PropertyValue> props) {
		super(name, label);
		// Shallow copy: the map is new but the PropertyValue objects are shared; a null map throws
		// NullPointerException.
		_props = new HashMap<String, ResourceProperties.PropertyValue>(props);
	}

	public Map<String, ResourceProperties.PropertyValue> getProperties () {
		// Each call allocates a new map, so callers may modify it freely, but the values inside
		// are the stored instances.
		return new HashMap<String, ResourceProperties.PropertyValue>(_props);
	}
	
	void setProperties (Map<String, ResourceProperties.PropertyValue> props) {
		_props = props;
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		// Adds the number of properties to the server hash; two maps with equal counts but
		// different contents hash alike.
		return super.hashCode() + MapUtil.size(_props);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#isEquivalent(com.velrerix.insight.agent.dispatch.data.AbstractCollectionData)
	 */
	@Override
	protected boolean isEquivalent(AbstractCollectionData other) {
		if (!(other instanceof SyncAgentPropertiesCollectionData)) {
			return false;
		}
		
		SyncAgentPropertiesCollectionData sacd=(SyncAgentPropertiesCollectionData) other;
		// Reads the other instance's field directly, with no copy, and compares with
		// MapUtil.compareMaps.
		return super.isEquivalent(sacd)
			&& MapUtil.compareMaps(_props, sacd._props)
			;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.data.AbstractCollectionData#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ";props=" + _props;
	}
}
