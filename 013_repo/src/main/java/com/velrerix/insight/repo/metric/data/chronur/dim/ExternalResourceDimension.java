/*
 * External-resource dimension, keyed "ex", whose members are built on demand from
 * ExternalResourceMemberKeys. findExternalResourceForEndPoint queries the resource repository for
 * application-server external-resource records tied to one endpoint and keeps the distinct
 * external resource names.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.ResourceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CDimension for External resources.
 */
public class ExternalResourceDimension 
            extends AbstractResourceDimension<ExternalResourceMember,ExternalResourceMemberKey> {

    /**
     * Through the base class, this "ex" key is the only value used for this dimension's equality
     * and hashing.
     */
    public ExternalResourceDimension(ResourceRepo repo, MemberAssociationsCache assocCache) {
        super(new CDimensionKey("ex"), repo, assocCache);
    }

    @Override
    protected ExternalResourceMemberKey createAllMemberKey() {
        return ExternalResourceMemberKey.allMemberKey();
    }
    
    /**
     * Finds all external resources connected with a given endpoint.
     */
    public Collection<ExternalResourceName> findExternalResourceForEndPoint(EndPointName endpoint) {
        ResourceQuery q = new ResourceQuery();
        q.requireEndPoint(endpoint);
        q.requireType(ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE);
        List<EndpointApplicationServerExternalResource> resources = 
                getResourceRepo().findResources(q, EndpointApplicationServerExternalResource.class);

        // When several matching resources share an external name, the set keeps it once, so the
        // result can be smaller than the resource list.
        Set<ExternalResourceName> res = new HashSet<ExternalResourceName>(resources.size());
        for (EndpointApplicationServerExternalResource r : resources) {
            res.add(r.getExternalName());
        }

        return res;
    }

    @Override
    public CMember getMemberByKey(CMemberKey key) {
        // Creates a new member on each call without reading instance fields, as the base
        // constructor needs when it builds the all member. Any other key type throws
        // ClassCastException.
        return new ExternalResourceMember((ExternalResourceMemberKey)key, this);
    }
}
