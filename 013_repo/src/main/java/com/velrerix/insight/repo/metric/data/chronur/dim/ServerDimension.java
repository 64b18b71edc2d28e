/*
 * Server dimension under the key "svr", building members on demand from their keys. It also lists
 * the servers known to the resource repository by querying resources of type SERVER, which
 * ServerMember uses to build the all member's associations.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerResource;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerDimension extends AbstractResourceDimension<ServerMember, ServerMemberKey> {

	public ServerDimension(ResourceRepo repo, MemberAssociationsCache assocCache) {
		super(new CDimensionKey("svr"), repo, assocCache);
	}

	@Override
	public CMember getMemberByKey(CMemberKey key){
		return new ServerMember((ServerMemberKey) key, this);
	}

	/**
	 * Supplies the key of the all member to the base class.
	 */
	@Override
	protected ServerMemberKey createAllMemberKey() {
		return ServerMemberKey.allMemberKey();
	}
	
	public Collection<ServerName> findAllServers() {
		ResourceQuery q = new ResourceQuery();
		q.requireType(ResourceType.SERVER);
		List<ServerResource> resources = getResourceRepo().findResources(q, ServerResource.class);
		// A set drops repeated server names when several resources report the same server; with no
		// server resources the result is empty.
		Set<ServerName> res = new HashSet<ServerName>(resources.size());
		for (ServerResource r: resources) {
			res.add(r.getServer());
		}
		return res;
	}

}
