/*
 * Member of the application dimension in which only the all member has roll-up associations. When
 * the address names one server, the all member rolls up from an AppMember for each application
 * found on that server. The resulting set is stored in the dimension's associations cache under a
 * key wrapping the server name, so later lookups for the same server skip the repository query.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * CDimensionMember for Applications.
 */
public class AppMember extends AbstractResourceMember<AppMemberKey, AppDimension> {
    public AppMember(AppMemberKey key, AppDimension dim) {
        super(key, dim);
    }

    @Override
    public Set<CMemberAssociation> getAssociations(CAddress address) {
        // A single application has no children in this dimension.
        if (!isAll()) {
            return Collections.emptySet();
        }

        // The address must be an InsightCAddressWithTime; any other CAddress throws
        // ClassCastException here.
        InsightCAddressWithTime addr = (InsightCAddressWithTime) address;
        ServerMember server = addr.getServer();
        // With all servers selected there is no single server whose applications can be listed, so
        // there are no associations.
        if (server.isAll()) {
            return Collections.emptySet();
        }

        ServerName serverName = server.getKey().getName();
        AppMemberAssocCacheKey cacheKey = new AppMemberAssocCacheKey(serverName);
        Set<CMemberAssociation> res = getCachedAssociations(cacheKey);
        // The cached set itself is returned, so every caller for the same server shares one
        // instance.
        if (res != null) {
            return res;
        }
        
        Collection<ApplicationName> apps = ((AppDimension) getDimension()).findAppsForServer(serverName);
        res = new HashSet<CMemberAssociation>(apps.size());
        for (ApplicationName app : apps) {
            AppMemberKey appKey = AppMemberKey.memberKey(app);
            AppMember appMember = new AppMember(appKey, getDimension());
            res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_FROM, appMember));
        }

        setCachedAssociations(cacheKey, res);
        
        return res;
    }
    
    /**
     * Wraps a server name so that cached app associations are keyed by server. The class check in
     * equals stops it from matching cache keys of other classes.
     */
    static class AppMemberAssocCacheKey {
        private final ServerName server;
        
        public AppMemberAssocCacheKey(ServerName server) {
            this.server = server;
        }
        
        @Override
        public int hashCode() {
            return this.server.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            
            if (obj == null) {
                return false;
            }
            
            if (getClass() != obj.getClass()) {
                return false;
            }
            
            AppMemberAssocCacheKey other = (AppMemberAssocCacheKey) obj;
            return server.equals(other.server);
        }
    }
}
