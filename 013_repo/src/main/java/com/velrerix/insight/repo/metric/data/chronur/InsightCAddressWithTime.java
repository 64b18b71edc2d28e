/*
 * Represents a cube address that adds a time member to the six members held by InsightCAddress,
 * and derives related addresses from it. Any single-member swap goes through the address factory
 * given at construction, and time roll-ups come from repeatedly swapping the time member for its
 * coarser granularity until none is left. The member list and the cell key put the seven members
 * in the same order, time last. getValueMergerForTime pairs the time member with the metric's
 * calculator to merge cell values.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CAddressKey;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.cdata.CCellValueMerger;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

/**
 * A chronur address, with all the dimensions and the added time dimension
 *
 */
public class InsightCAddressWithTime extends InsightCAddress {
	private final TimeMember time;

	public InsightCAddressWithTime(DataTypeMember dataType, MetricMember metric, ServerMember server, AppMember app,
			EndPointMember endPoint, ExternalResourceMember extResource, TimeMember time) {
		// This constructor uses a new SimpleInsightCAddressFactory, so every address derived from
		// this one is built by that factory rather than one supplied by the caller.
		this(new SimpleInsightCAddressFactory(), dataType, metric, server, app, endPoint, extResource, time);
	}

	public InsightCAddressWithTime(InsightCAddressFactory factory, DataTypeMember dataType, MetricMember metric,
			ServerMember server, AppMember app, EndPointMember endPoint, ExternalResourceMember extResource,
			TimeMember time) {
		super(factory, dataType, metric, server, app, endPoint, extResource, "ignored");

		// Time is required and is assigned before initialize() runs; makeKey below reads time, so
		// any setup that builds the key has to come after this assignment.
		Assert.notNull(time);
		this.time = time;

		initialize();
	}

	public TimeMember getTime() {
		return time;
	}

	@Override
	public List<CMember> getMembers() {
		return Arrays.asList(new CMember[] { getDataType(), getMetric(), getServer(), getApp(), getEndPoint(),
				getExtResource(), time });
	}

	@Override
	public CMember getMember(CDimension dim) {
		// The time dimension is checked first, other dimensions go to the superclass lookup, and
		// null comes back when no member matches.
		if (dim.equals(time.getDimension())) {
			return time;
		}

		CMember res = super.getMember(dim);
		if (res != null) {
			return res;
		}

		return null;
	}

	/**
	 * Returns an address with the same members, but with the time member replaced by its coarser granularity
	 *
	 * @return The address with the coarser time member, or null if the time member has no coarser granularity
	 */
	public InsightCAddressWithTime getCoarserGranularity() {
		TimeMember coarser = time.getCoarserGranularity();
		if (coarser == null) {
			return null;
		}

		// The cast holds because a time member takes the first branch of makeSwappedAddress, which
		// calls the factory's seven-argument getAddress returning InsightCAddressWithTime.
		return (InsightCAddressWithTime) makeSwappedAddress(coarser);
	}

	@Override
	protected CAddressKey makeKey() {
		return new CAddressKey(getDataType().getKey().getKey(), getMetric().getKey().getKey(), getServer().getKey()
				.getKey(), getApp().getKey().getKey(), getEndPoint().getKey().getKey(), getExtResource().getKey().getKey(),
				time.getKey().getKey());
	}

	@Override
	public CAddress makeSwappedAddress(CMember member) {
		// The branch is chosen by comparing the member's dimension with each current member's
		// dimension, time first, and the other six members are kept. The member is then cast to
		// that dimension's member type, so a member of the wrong class throws ClassCastException,
		// and one matching no dimension throws IllegalArgumentException.
		if (member.getDimension().equals(time.getDimension())) {
			return getFactory().getAddress(getDataType(), getMetric(), getServer(), getApp(), getEndPoint(),
					getExtResource(), (TimeMember) member);
		} else if (member.getDimension().equals(getDataType().getDimension())) {
			return getFactory().getAddress((DataTypeMember) member, getMetric(), getServer(), getApp(), getEndPoint(),
					getExtResource(), time);
		} else if (member.getDimension().equals(getMetric().getDimension())) {
			return getFactory().getAddress(getDataType(), (MetricMember) member, getServer(), getApp(), getEndPoint(),
					getExtResource(), time);
		} else if (member.getDimension().equals(getServer().getDimension())) {
			return getFactory().getAddress(getDataType(), getMetric(), (ServerMember) member, getApp(), getEndPoint(),
					getExtResource(), time);
		} else if (member.getDimension().equals(getApp().getDimension())) {
			return getFactory().getAddress(getDataType(), getMetric(), getServer(), (AppMember) member, getEndPoint(),
					getExtResource(), time);
		} else if (member.getDimension().equals(getEndPoint().getDimension())) {
			return getFactory().getAddress(getDataType(), getMetric(), getServer(), getApp(),
					(EndPointMember) member, getExtResource(), time);
		} else if (member.getDimension().equals(getExtResource().getDimension())) {
			return getFactory().getAddress(getDataType(), getMetric(), getServer(), getApp(), getEndPoint(),
					(ExternalResourceMember) member, time);
		}

		throw new IllegalArgumentException("Member [" + member + "] does not have a corresponding dimension in this address");
	}

	/**
	 * Returns all the addresses with coarser time granularity than this address, from the next coarser one upwards
	 *
	 * @return A possibly empty, but never null, list of addresses.
	 */
	public List<InsightCAddressWithTime> getTimeRollUps() {
		// Each pass replaces only the time member, so every address in the list shares the other
		// six members. If the time member has two coarser levels, the list holds two addresses,
		// nearest first, and it is empty when time is already at its coarsest.
		List<InsightCAddressWithTime> res = new ArrayList<InsightCAddressWithTime>(13);
		for (InsightCAddressWithTime workingAddr = getCoarserGranularity(); workingAddr != null; workingAddr = workingAddr
				.getCoarserGranularity()) {
			res.add(workingAddr);
		}
		return res;
	}

	public CCellValueMerger getValueMergerForTime() {
		MetricCalculator calc = getMetric().getCalculator();
		// A new merger is built on each call from the time member and the metric's calculator, so
		// the merge depends on both.
		return new CalculatorCCellValueMerger(getTime(), calc);
	}
}
