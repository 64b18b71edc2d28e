/*
 * Member of the time dimension standing for one bucket of a given granularity and start. Its
 * associations link it down to every bucket of the next finer granularity it covers, provided the
 * rollup structure holds all of them, and up to the enclosing bucket of the next coarser
 * granularity. Typed lookups are stored in the dimension's shared cache under a key of type and
 * member key, while the untyped lookup recomputes both directions each time. Static helpers derive
 * children and parents from the granularity list alone.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.GranularityList;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimeMember implements CMember {
	private final TimeMemberKey key;
	private final TimeDimension dim;
	
	public TimeMember(TimeMemberKey key, TimeDimension dim) {
		this.key = key;
		this.dim = dim;
	}

	public TimeRange getRange() {
		return key.getRange();
	}
	
	public boolean isSmallestGranularity() {
		return dim.getFinestGranularity().equals(getGranularity());
	}
	
	public Granularity getGranularity() {
		return key.getGranularity();
	}
	
	public TimeMember getCoarserGranularity() {
		TimeMember parent = getParentMember(dim, key);
		if (parent == null) {
			return null;
		}
		return parent;
	}
	
	public Time getStart() {
		return key.getStart();
	}
	
	@Override
	public Set<CMemberAssociation> getAssociations(CAddress address) {
		// Not cached: both directions are computed on every call and merged into a new set.
		Set<CMemberAssociation> res = new HashSet<CMemberAssociation>();
		res.addAll(getRollsUpFromAssociations());
		res.addAll(getRollsUpToAssociations());
		return res;
	}
	
	@Override
	public Set<CMemberAssociation> getAssociations(CAddress addr,
			CMemberAssociationType type) {
		// Cache entries are shared by every TimeMember with an equal key, since the cache key
		// holds only the type and the member key.
		TimeMemberAssocCacheKey cacheKey = new TimeMemberAssocCacheKey(type, key);
		Set<CMemberAssociation> res = getCachedAssociations(cacheKey);
		if (res != null) {
			return res;
		}
		if (type.equals(CMemberAssociationType.ROLLS_UP_FROM)) {
			res = getRollsUpFromAssociations();
			cacheAssociations(cacheKey, res);
		} else if (type.equals(CMemberAssociationType.ROLLS_UP_TO)) {
			res = getRollsUpToAssociations();
			cacheAssociations(cacheKey, res);
		} else {
			// Any other association type gets an empty set that is not cached.
			res = Collections.emptySet();
		}
		return res;
	}

	private Set<CMemberAssociation> getRollsUpFromAssociations() {
		Granularity child = dim.getGranularities().getFinerThan(getGranularity());
		// At the finest granularity there is no child level, so the member rolls up from nothing.
		if (child == null) {
			return Collections.emptySet();
		}
		
		Set<CMemberAssociation> res = new HashSet<CMemberAssociation>();
		List<TimeMember> children = getChildrenMembers(dim, key);
		for (TimeMember m: children) {
			// A single child outside the structure discards the children gathered so far, so a
			// partial roll-up is never reported.
			if (dim.canHoldValueAt(m.key)) {
				res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_FROM, m));
			} else {
				// All children must be either present (and roll up from) or not exist at all
				return Collections.emptySet();
			}
		}
		return res;
	}

	private Set<CMemberAssociation> getCachedAssociations(TimeMemberAssocCacheKey cacheKey) {
		return dim.getCache().getAssociations(cacheKey);
	}

	private void cacheAssociations(TimeMemberAssocCacheKey cacheKey, Set<CMemberAssociation> res) {
		dim.getCache().cacheAssociations(cacheKey, res);
	}
	
	private Set<CMemberAssociation> getRollsUpToAssociations() {
		TimeMember parent = getCoarserGranularity();
		if (parent == null) {
			return Collections.emptySet();
		}
		
		Set<CMemberAssociation> res = new HashSet<CMemberAssociation>(1);
		res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_TO, parent));
		return res;
	}
	
	@Override
	public CDimension getDimension() {
		return dim;
	}

	@Override
	public CMemberKey getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return String.valueOf(getKey());
	}
	
	@Override
	public int hashCode() {
		// Sum of the dimension and key hashes, using the same two values as equals so equal
		// members hash alike.
		return ObjectUtil.hashCode(getDimension()) + ObjectUtil.hashCode(getKey());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeMember other = (TimeMember) obj;
		return ObjectUtil.typedEquals(getDimension(), other.getDimension()) &&
			   ObjectUtil.typedEquals(getKey(), other.getKey());
	}
	
	public static List<TimeMember> getChildrenMembers(TimeDimension dim, TimeMemberKey parentKey) {
		GranularityList grans = dim.getGranularities();
		Granularity parentGran = parentKey.getGranularity();
		if (parentGran.equals(grans.getFinest())) {
			return Collections.emptyList();
		}
		
		Time parentStart = parentKey.getStart();
		Time childStart = parentStart;
		Granularity childGran = grans.getFinerThan(parentGran);
		
		// Number of child buckets per parent, e.g. a 3600 s parent over 60 s children gives 60
		// children starting at the parent start and stepping 60 s each.
		int numChildren = parentGran.getSeconds() / childGran.getSeconds();
		List<TimeMember> res = new ArrayList<TimeMember>(numChildren);
		for (int i = 0; i < numChildren; ++i) {
			TimeMemberKey childKey = new TimeMemberKey(childGran, childStart);
			res.add(new TimeMember(childKey, dim));
			childStart = childStart.plus(childGran);
		}
		return res;
	}
	
	public static TimeMember getParentMember(TimeDimension dim, TimeMemberKey childKey) {
		GranularityList grans = dim.getGranularities();
		Granularity childGran = childKey.getGranularity();
		Granularity parentGran = grans.getCoarserThen(childGran);
		// Null at the coarsest granularity; getCoarserGranularity and the roll-up-to lookup pass
		// it on as no parent.
		if (parentGran == null) {
			return null;
		}
		
		// Parent start is the child start aligned down, e.g. a 60 s child at 3660 s under a 3600 s
		// parent gives parent start 3600 s.
		Time parentStart = childKey.getStart().alignDownToGranularity(parentGran);
		TimeMemberKey parentKey = new TimeMemberKey(parentGran, parentStart);
		return new TimeMember(parentKey, dim);
	}
	
	static class TimeMemberAssocCacheKey {
		private final CMemberAssociationType assoc;
		private final TimeMemberKey memberKey;
		private final int hashCode;

		public TimeMemberAssocCacheKey(CMemberAssociationType assoc,
				TimeMemberKey memberKey) {
			this.assoc = assoc;
			this.memberKey = memberKey;
			this.hashCode = calculateHashCode();
		}

		private int calculateHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + memberKey.hashCode();
			result = prime * result + assoc.hashCode();
			return result;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The class check keeps these keys apart from other key types sharing the same cache
			// map.
			if (getClass() != obj.getClass())
				return false;
			TimeMemberAssocCacheKey other = (TimeMemberAssocCacheKey) obj;
			return other.assoc.equals(assoc) && memberKey.equals(other.memberKey);
		}
	}
}
