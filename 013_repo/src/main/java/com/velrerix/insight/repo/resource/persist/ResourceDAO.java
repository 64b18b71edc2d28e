/*
 * Declares the persistence contract for resources addressed by ResourceKey: storing them, setting
 * labels, single and query lookups, removal of one or all, property sync and reads, and
 * per-application statistics.
 */
package com.velrerix.insight.repo.resource.persist;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceProperties;

import java.util.List;

public interface ResourceDAO {
    PersistedResource storeResource(Resource res);
    void setResourceLabel(ResourceKey rKey, String label);
    PersistedResource findResource(ResourceKey rKey);
    PersistedResource getResource(ResourceKey rKey);
    List<PersistedResource> findResources(ResourceQuery query);
    void removeAllResources();
    void removeResource(ResourceKey rKey);
    /**
     * Properties are written as a whole ResourceProperties object, and getProperties reads them
     * back by ResourceKey.
     */
    void syncProperties(ResourceProperties props);
    ResourceProperties getProperties(ResourceKey rKey);
    List<ApplicationStat> getStats();
}
