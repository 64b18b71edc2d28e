/*
 * Application dimension, keyed "app", whose members are created on demand from AppMemberKeys.
 * findAppsForServer asks the resource repository for application-server resources on one server
 * and reduces them to the distinct application names. AppMember uses those names to roll the all
 * member up from each app on that server.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.ResourceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CDimension for Applications.
 */
public class AppDimension extends AbstractResourceDimension<AppMember, AppMemberKey> {
    public AppDimension(ResourceRepo repo, MemberAssociationsCache assocCache) {
        super(new CDimensionKey("app"), repo, assocCache);
    }

    @Override
    protected AppMemberKey createAllMemberKey() {
        return AppMemberKey.allMemberKey();
    }
    
    /**
     * Finds all application names for a given server.
     */
    public Collection<ApplicationName> findAppsForServer(ServerName server) {
        ResourceQuery q = new ResourceQuery();
        q.requireServer(server);
        q.requireType(ResourceType.APPLICATION_SERVER);
        List<ApplicationServerResource> resources = getResourceRepo().findResources(q, 
                                                        ApplicationServerResource.class);
        // Several resources can name the same application, so the set keeps each name once and may
        // be smaller than the resource list.
        Set<ApplicationName> res = new HashSet<ApplicationName>(resources.size());
        for (ApplicationServerResource r: resources) {
            res.add(r.getApplicationName());
        }
        
        return res;
    }

    @Override
    public CMember getMemberByKey(CMemberKey key) {
        // Builds a fresh member on each call without reading instance fields, which matters
        // because the base constructor calls this to create the all member before its own fields
        // are set. A key of another type throws ClassCastException.
        return new AppMember((AppMemberKey) key, this);
    }
}
