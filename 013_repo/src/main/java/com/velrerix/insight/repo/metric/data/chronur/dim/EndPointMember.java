/*
 * Member of the endpoint dimension in which roll-up associations come only from the all member.
 * For an address that names one application, the all endpoint rolls up from an EndPointMember for
 * each endpoint of that application. These come from EndPointDimension and are cached per
 * application name in the dimension's associations cache, so a cache hit skips the repository
 * query.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddressWithTime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * CMember for EndPoints.
 */
public class EndPointMember extends AbstractResourceMember<EndPointMemberKey, EndPointDimension> {
    public EndPointMember(EndPointMemberKey key, EndPointDimension dim) {
        super(key, dim);
    }

    @Override
    public Set<CMemberAssociation> getAssociations(CAddress address) {
        if (!isAll()) {
            // only "all" ep rolls up from application dimension
            return Collections.emptySet();
        }

        // The cast throws ClassCastException for any CAddress that is not an
        // InsightCAddressWithTime.
        InsightCAddressWithTime addr = (InsightCAddressWithTime) address;
        AppMember app = addr.getApp();
        // With all applications selected there is no single application whose endpoints can be
        // listed, so nothing is returned.
        if (app.isAll()) {
            return Collections.emptySet();
        }

        ApplicationName appName = app.getKey().getName();
        EndPointMemberAssocCacheKey cacheKey = new EndPointMemberAssocCacheKey(appName);
        Set<CMemberAssociation> res = getCachedAssociations(cacheKey);
        // Cached sets are returned as stored and are shared by every caller for that application.
        if (res != null) {
            return res;
        }
        
        Collection<EndPointName> endPoints = ((EndPointDimension) getDimension()).findEndPointsForApp(appName);
        res = new HashSet<CMemberAssociation>(endPoints.size());
        for (EndPointName endPoint : endPoints) {
            EndPointMemberKey subMemberKey = EndPointMemberKey.memberKey(endPoint);
            EndPointMember subMember = new EndPointMember(subMemberKey, getDimension());
            res.add(new CMemberAssociation(CMemberAssociationType.ROLLS_UP_FROM, subMember));
        }

        setCachedAssociations(cacheKey, res);

        return res;
    }

    /**
     * Cache key wrapping an application name; because equals requires the same class, it never
     * matches cache keys of other classes.
     */
    static class EndPointMemberAssocCacheKey {
        private final ApplicationName app;

        public EndPointMemberAssocCacheKey(ApplicationName app) {
            this.app = app;
        }

        @Override
        public int hashCode() {
            return this.app.hashCode();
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

            EndPointMemberAssocCacheKey other = (EndPointMemberAssocCacheKey) obj;
            return app.equals(other.app);
        }

    }
}
