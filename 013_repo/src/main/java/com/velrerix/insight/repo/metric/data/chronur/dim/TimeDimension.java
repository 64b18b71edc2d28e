/*
 * Time dimension under the key "time", whose granularities are read from the rollup structure
 * factory once at construction. Lookups build members only for granularities in that list.
 * Insertion maps an instant to its bucket at the finest granularity, and range lookups map aligned
 * ranges to members of matching duration. Whether a bucket exists is asked of the factory's
 * current structure on each call, and the shared association cache reaches TimeMember through a
 * package-private getter.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.FrozenRollUpStructureFactory;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.GranularityList;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

public class TimeDimension implements CDimension {
	private CDimensionKey key = new CDimensionKey("time");
	private GranularityList granularities;
	private FrozenRollUpStructureFactory structFactory;
	private MemberAssociationsCache assocCache;

	public TimeDimension(FrozenRollUpStructureFactory rollupStructFactory, MemberAssociationsCache membersAssocCache) {
		this.granularities = rollupStructFactory.getGranularities();
		this.structFactory = rollupStructFactory;
		this.assocCache = membersAssocCache;
	}
	
	@Override
	public CDimensionKey getKey() {
		return key;
	}
	
	public GranularityList getGranularities() {
		return granularities;
	}
	
	public Granularity getFinestGranularity() {
		return granularities.getFinest();
	}
	
	@Override
	public CMember getMemberByKey(CMemberKey keyParam) {
		TimeMemberKey memKey = (TimeMemberKey)keyParam;
		// Alignment of the start is already enforced by the TimeMemberKey constructor; this adds
		// the check that the granularity belongs to this dimension.
		if (!granularities.contains(memKey.getGranularity())) {
			throw new IllegalArgumentException("Granularity [" + memKey.getGranularity() + "] does not belong in this dimension");
		}
		
		return new TimeMember(memKey, this);
	}
	
	public TimeMember getMemberForInsertion(Time time) {
		Granularity gran = getFinestGranularity();
		// A one-nanosecond range starting at the instant is widened to the finest granularity, so
		// its start becomes the bucket holding the instant, e.g. finest 60 s and an instant at 125
		// s give start 120 s.
		TimeRange range = TimeRange.between(time, time.plus(Time.inNanos(1L)));
		range = range.augmentToAlignOn(gran);
		TimeMemberKey memberKey = new TimeMemberKey(gran, range.getStartTime());
		// Null means the rollup structure holds no bucket for this instant, so callers must check
		// for it.
		if (!canHoldValueAt(memberKey)) {
			return null;
		}
		
		return (TimeMember) getMemberByKey(memberKey);
	}

	public List<TimeMember> getMembersByRanges(List<TimeRange> ranges) {
		List<TimeMember> res = new ArrayList<TimeMember>(ranges.size());
		// Each range must last exactly one supported granularity and start on its boundary; the
		// first bad range throws and no partial list is returned.
		for (TimeRange range: ranges) {
			Granularity rangeGran = range.getDurationAsGranularity();
			if (!granularities.contains(rangeGran)) {
				throw new IllegalArgumentException("TimeRange[" + range + "] has duration=" + rangeGran + " + which is not a supported granularity");
			}
			if (!range.getStartTime().alignsOnGranularity(rangeGran)) {
				throw new IllegalArgumentException("TimeRange[" + range + "] does not align on granularity: " + rangeGran);
			}
			TimeMemberKey memberKey = new TimeMemberKey(rangeGran, range.getStartTime());
			res.add((TimeMember) getMemberByKey(memberKey));
		}
		return res;
	}

	public boolean canHoldValueAt(TimeMemberKey timeKey) {
		return structFactory.getStructure().containsTimeAtGranularity(timeKey.getStart(), timeKey.getGranularity()); 
	}

	MemberAssociationsCache getCache() {
		return assocCache;
	}
	
}
