/*
 * Holds association sets shared by dimension members, keyed by any object with suitable equals and
 * hashCode. Members read a set and store it on a miss. Every ResourceEvent empties the whole map,
 * so sets built from earlier resource data are rebuilt on their next request.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.metric.data.gemfire.GemfireCCubeCaches;
import com.velrerix.insight.repo.resource.ResourceEvent;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

@InsightComponent
public class MemberAssociationsCache implements ApplicationListener<ResourceEvent> {
	
	private Map<Object, Set<CMemberAssociation>> map;

	@Autowired
	public MemberAssociationsCache(GemfireCCubeCaches gemfire) {
		this(gemfire.getMemberAssociationsRegion());
	}

	public MemberAssociationsCache(Map<Object, Set<CMemberAssociation>> members) {
		map = members;
	}
	
	public Set<CMemberAssociation> getAssociations(Object key) {
		// Returns null when no set is stored, which callers treat as a miss.
		return map.get(key);
	}

	public void cacheAssociations(Object key, Set<CMemberAssociation> assoc) {
		// An equal key already present has its set replaced.
		map.put(key, assoc);
	}
	
	// ApplicationListener
	@Override
	public void onApplicationEvent(ResourceEvent event) {
		// We completely clear our cache on any resource event
		map.clear(); // invalidate cache
	}

}
