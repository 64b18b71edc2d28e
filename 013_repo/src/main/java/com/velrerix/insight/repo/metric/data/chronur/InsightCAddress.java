/*
 * Identifies a location in the cube by one member from each of six dimensions: data type, metric,
 * server, application, end point and external resource. Every member must be non-null. Equality,
 * the hash code and the string form all derive from the member list, in that fixed order.
 * Addresses with one member swapped, or with a time member added, are built through the
 * InsightCAddressFactory, so the factory decides which concrete objects come back. The key is
 * built lazily and cached under a lock, while the hash is computed once, by initialize().
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CAddressKey;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

/**
 * An address made of the 6 standard Insight dimensions.  Any one of its
 * members can be swapped for another member of the same dimension.
 */
public class InsightCAddress implements CAddress {
	/**
	 * This factory is used by both withTime and makeSwappedAddress, so derived addresses come from
	 * the same factory as this one.
	 */
	private final InsightCAddressFactory factory;
	
	private final DataTypeMember dataType;
	private final MetricMember metric;
	private final ServerMember server;
	private final AppMember app;
	private final EndPointMember endPoint;
	private final ExternalResourceMember extResource;
	/**
	 * Guards only the lazy creation of cachedKey, so concurrent getKey calls build the key at most
	 * once.
	 */
	private final Object LOCK = new Object();
	private CAddressKey cachedKey;
	/**
	 * Set by initialize(); hashCode returns 0 until initialize has run.
	 */
	private int hash;
	
	public InsightCAddress(DataTypeMember dataType, MetricMember metric, ServerMember server, AppMember app,
			EndPointMember endPoint, ExternalResourceMember extResource) {
		// Without a factory argument, a new SimpleInsightCAddressFactory is used.
		this(new SimpleInsightCAddressFactory(), dataType, metric, server, app, endPoint, extResource);
	}
	
	public InsightCAddress(InsightCAddressFactory factory, DataTypeMember dataType, MetricMember metric, ServerMember server, AppMember app,
			EndPointMember endPoint, ExternalResourceMember extResource) {
		// The string argument exists only to select the protected overload and is ignored.
		// initialize() runs after all members are set, because the hash is computed from them.
		this(factory, dataType, metric, server, app, endPoint, extResource, "barfo");
		initialize();
	}

	/**
	 * This constructor does not call initialize(), so a subclass that overrides getMembers can set
	 * its own fields before the hash is computed; it must then call initialize() itself, or
	 * hashCode stays 0.
	 */
	protected InsightCAddress(InsightCAddressFactory factory, DataTypeMember dataType, MetricMember metric, ServerMember server, AppMember app,
			EndPointMember endPoint, ExternalResourceMember extResource, String ignored) {
		
		Assert.notNull(dataType);
		Assert.notNull(metric);
		Assert.notNull(server);
		Assert.notNull(app);
		Assert.notNull(endPoint);
		Assert.notNull(extResource);
		this.factory = factory;
		this.dataType = dataType;
		this.metric = metric;
		this.server = server;
		this.app = app;
		this.endPoint = endPoint;
		this.extResource = extResource;
	}
	
	protected void initialize() {
		// List.hashCode combines the member hashes in list order, so this matches equals, which
		// compares the same lists.
		this.hash = getMembers().hashCode();
	}

	public DataTypeMember getDataType() {
		return dataType;
	}
	
	public MetricMember getMetric() {
		return metric;
	}
	
	public ServerMember getServer() {
		return server;
	}

	public AppMember getApp() {
		return app;
	}

	public EndPointMember getEndPoint() {
		return endPoint;
	}

	public ExternalResourceMember getExtResource() {
		return extResource;
	}
	
	public InsightCAddressFactory getFactory() {
		return factory;
	}

	/**
	 * Convenience factory method to add a time member to this address
	 */
	public InsightCAddressWithTime withTime(final TimeMember time) {
		// Keeps all six members and adds the time member; the factory decides the concrete
		// InsightCAddressWithTime.
		return factory.getAddress(dataType, metric, server, app, endPoint, extResource, time);
	}

	/*
	 * @see com.velrerix.insight.repo.chronur.ccube.CAddress#getMembers()
	 */
	@Override
	public List<CMember> getMembers() {
		// A new fixed-size list in dimension order is built on each call; equals, initialize and
		// toString all depend on this order.
		return Arrays.<CMember>asList(dataType, metric, server, app, endPoint, extResource);
	}

	/*
	 * @see com.velrerix.insight.repo.chronur.ccube.CAddress#getMember(com.velrerix.insight.repo.chronur.ccube.CDimension)
	 */
	@Override
	public CMember getMember(CDimension dim) {
		// The dimensions are checked in a fixed order and the first match wins; a dimension that
		// is none of the six yields null rather than an exception.
		if (dim.equals(dataType.getDimension())) {
			return dataType;
		} else if (dim.equals(metric.getDimension())) {
			return metric;
		} else if (dim.equals(server.getDimension())) {
			return server;
		} else if (dim.equals(app.getDimension())) {
			return app;
		} else if (dim.equals(endPoint.getDimension())) {
			return endPoint;
		} else if (dim.equals(extResource.getDimension())) {
			return extResource;
		} else {
			return null;
		}
	}

	/*
	 * @see com.velrerix.insight.repo.chronur.ccube.CAddress#makeSwappedAddress(com.velrerix.insight.repo.chronur.ccube.CMember)
	 */
	@Override
	public CAddress makeSwappedAddress(CMember member) {
		// For example, passing a ServerMember keeps the other five members and asks the factory
		// for a new address. The member is cast according to its dimension, and a dimension not in
		// this address throws IllegalArgumentException.
		if (member.getDimension().equals(dataType.getDimension())) {
			return factory.getAddress((DataTypeMember) member, metric, server, app, endPoint, extResource);
		} else if (member.getDimension().equals(metric.getDimension())) {
			return factory.getAddress(dataType, (MetricMember) member, server, app, endPoint, extResource);
		} else if (member.getDimension().equals(server.getDimension())) {
			return factory.getAddress(dataType, metric, (ServerMember) member, app, endPoint, extResource);
		} else if (member.getDimension().equals(app.getDimension())) {
			return factory.getAddress(dataType, metric, server, (AppMember) member, endPoint, extResource);
		} else if (member.getDimension().equals(endPoint.getDimension())) {
			return factory.getAddress(dataType, metric, server, app, (EndPointMember) member, extResource);
		} else if (member.getDimension().equals(extResource.getDimension())) {
			return factory.getAddress(dataType, metric, server, app, endPoint, (ExternalResourceMember) member);
		} else {
			throw new IllegalArgumentException("Member [" + member + "] does not have a corresponding dimension in this address");
		}
	}

	/*
	 * @see com.velrerix.insight.repo.chronur.ccube.CAddress#getKey()
	 */
	@Override
	public CAddressKey getKey() {
		// The key is created on the first call and reused afterwards, since all members are final.
		synchronized (LOCK) {
			if (cachedKey == null) {
				cachedKey = makeKey();
			}
			
			return cachedKey;
		}
	}

	/**
	 * Builds the key from each member's raw key value, in the same dimension order as getMembers;
	 * subclasses can override it to include more members.
	 */
	protected CAddressKey makeKey() {
		return new CAddressKey(dataType.getKey().getKey(), metric.getKey().getKey(), server.getKey().getKey(), app.getKey().getKey(), endPoint.getKey().getKey(), extResource.getKey().getKey());
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Returns the value precomputed by initialize() instead of rehashing the members on every
		// call.
		return hash;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared exactly, an instance of a subclass never equals a plain
		// InsightCAddress, even with the same six members.
		if (getClass() != obj.getClass())
			return false;
		final InsightCAddress other = (InsightCAddress) obj;
		// Two addresses are equal when their member lists are equal element by element, in
		// dimension order.
		return getMembers().equals(other.getMembers());
	}

	@Override
	public String toString() {
		return String.valueOf(getMembers());
	}
}
