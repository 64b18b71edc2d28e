/*
 * Contract for adding a resource to JMX and later removing it by its key.
 */
package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.resource.Resource;

public interface InsightJMXService {
    void registerResource(Resource resource);
    void unregisterResource(ResourceKey rKey);
}
