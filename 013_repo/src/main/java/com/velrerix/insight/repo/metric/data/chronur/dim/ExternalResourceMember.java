/*
 * Models a member of the external resource dimension and the association sets requested for it
 * through a cube address. Association lookup returns an empty set for a member that is not the all
 * member. It also returns an empty set for an address whose end point is the all end point, which
 * it reads after casting the address to InsightCAddressWithTime. A nested key type identifies
 * cached association sets by end point name alone.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExternalResourceMember extends AbstractResourceMember<ExternalResourceMemberKey, ExternalResourceDimension> {

	public ExternalResourceMember(ExternalResourceMemberKey key, ExternalResourceDimension dim) {
		super(key, dim);
	}

	@Override
	public Set<CMemberAssociation> getAssociations(CAddress address) {
		// Only the all member is given associations here; a member for a single resource gets an
		// empty set.
		if (!isAll()) {
			return Collections.emptySet();
		}
		
		// Any other CAddress implementation makes this cast throw ClassCastException.
		InsightCAddressWithTime addr = (InsightCAddressWithTime) address;
		EndPointMember ep = addr.getEndPoint();
		if (ep.isAll()) {
			return Collections.emptySet();
		}
		
		if (!ep.isAll() && isAll()) {
			// A specific end point has no external resources associated with the "all" member.
			return Collections.emptySet();
		}
		
		EndPointName epName = ep.getKey().getName();
		
		ExternalResourceMemberAssocCacheKey cacheKey;
		cacheKey = new ExternalResourceMemberAssocCacheKey(epName);
		Set<CMemberAssociation>  res = getCachedAssociations(cacheKey);
		if (res != null) {
			return res;
		}
		
		Collection<ExternalResourceName> exResources;
		exResources = getDimension().findExternalResourceForEndPoint(epName);
		res = new HashSet<CMemberAssociation>(exResources.size());
		for (ExternalResourceName exResource: exResources) {
			ExternalResourceMemberKey subMemberKey;
			subMemberKey = ExternalResourceMemberKey.memberKey(exResource);
			ExternalResourceMember subMember = new ExternalResourceMember(subMemberKey, getDimension());
			res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_FROM, subMember));
		}
		setCachedAssociations(cacheKey, res);
		return res;
	}

	/**
	 * Cache key for one end point's association set; equality needs the same class, so it never
	 * matches key objects of other types stored in the shared association cache.
	 */
	static class ExternalResourceMemberAssocCacheKey {
		private final EndPointName ep;

		public ExternalResourceMemberAssocCacheKey(EndPointName ep) {
			this.ep = ep;
		}

		@Override
		public int hashCode() {
			return ep.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExternalResourceMemberAssocCacheKey other = (ExternalResourceMemberAssocCacheKey) obj;
			return ep.equals(other.ep);
		}
	}
}
