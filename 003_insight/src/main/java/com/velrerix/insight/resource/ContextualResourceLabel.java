package com.velrerix.insight.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides labels for related resources, so that they can be printed contextually (e.g. in the
 * resource label "pet-clinic on machine1 - HSQL(mem:database)"  database, pet-clinic on machine1
 * is the contextual label for a database, and so on.
 */

public class ContextualResourceLabel {
	/**
	 * Holds one label per type; adding a second label for a type replaces the first.
	 */
	private Map<ResourceType,String> labelMap=new HashMap<ResourceType,String>();
	
	public ContextualResourceLabel(){
	}

	public ContextualResourceLabel add(ResourceType type, String label) {
		labelMap.put(type,label);
		return this;
	}
	
	/**
	 * Labels come back in the order of the requested types, skipping types with no label.
	 */
	public String[] getLabels(ResourceType... types) {
		List<String> res = new ArrayList<String>();
		for (ResourceType type:types) {
			String label = labelMap.get(type);
			if (label!=null) {
				res.add(label);
			}
		}
		return res.toArray(new String[res.size()]);
	}
	
	@Override
	public int hashCode() {
		return labelMap.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContextualResourceLabel other = (ContextualResourceLabel) obj;
		return labelMap.equals(other.labelMap);
	}
}
