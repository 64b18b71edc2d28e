/*
 * Member of the server dimension in which only the all member has associations: one ROLLS_UP_FROM
 * link to a new member for each server the dimension finds. The set is stored in the shared cache
 * under one fixed string, so it is built once and reused until a resource event clears the cache.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ServerMember extends AbstractResourceMember<ServerMemberKey, ServerDimension> {
	/**
	 * Same cache key for every all member, since the server list does not depend on the address.
	 */
	public final static String CACHE_KEY = "allServers";
	public ServerMember(ServerMemberKey key, ServerDimension dim) {
		super(key, dim);
	}

	@Override
	public Set<CMemberAssociation> getAssociations(CAddress address) {
		if (!isAll()) {
			return Collections.emptySet();
		}
		Set<CMemberAssociation>  res = getCachedAssociations(CACHE_KEY);
		if (res != null) {
			return res;
		}
		
		Collection<ServerName> servers = getDimension().findAllServers();
		res = new HashSet<CMemberAssociation>(servers.size());
		for (ServerName server: servers) {
			ServerMemberKey svrKey = ServerMemberKey.memberKey(server);
			ServerMember svrMember = new ServerMember(svrKey, getDimension());
			res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_FROM, svrMember));
		}
		setCachedAssociations(CACHE_KEY, res);
		return res;
	}
}
