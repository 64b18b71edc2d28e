/*
 * Endpoint dimension, keyed "ep", whose members are created on demand from EndPointMemberKeys.
 * findEndPointsForApp asks the resource repository for application-endpoint resources of one
 * application and reduces them to the distinct endpoint names. EndPointMember uses those names to
 * roll the all endpoint up from each endpoint of that application.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ResourceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Dimension representing EndPoints.
 */
public class EndPointDimension extends AbstractResourceDimension<EndPointMember, EndPointMemberKey> {
    public EndPointDimension(ResourceRepo repo, MemberAssociationsCache assocCache) {
        super(new CDimensionKey("ep"), repo, assocCache);
    }

    @Override
    protected EndPointMemberKey createAllMemberKey() {
        return EndPointMemberKey.allMemberKey();
    }

    /**
     * Finds all EndPointNames for a given app.
     * 
     * @return a non-null but possibly empty of endpoints for the app. Note that
     *         the set will have no duplicates
     */
    public Collection<EndPointName> findEndPointsForApp(ApplicationName app) {
        ResourceQuery q = new ResourceQuery();
        q.requireApplication(app);
        q.requireType(ResourceType.APPLICATION_END_POINT);
        List<ApplicationEndPointResource> resources = getResourceRepo().findResources(q, ApplicationEndPointResource.class);
        // When several resources carry the same endpoint name, the set keeps it once.
        Set<EndPointName> res = new HashSet<EndPointName>(resources.size());
        for (ApplicationEndPointResource r : resources) {
            res.add(r.getEndPointName());
        }

        return res;
    }

    @Override
    public CMember getMemberByKey(CMemberKey key) {
        // Builds a fresh member on each call without reading instance fields, which the base
        // constructor relies on when it creates the all member. A key that is not an
        // EndPointMemberKey throws ClassCastException.
        return new EndPointMember((EndPointMemberKey) key, this);
    }
}
