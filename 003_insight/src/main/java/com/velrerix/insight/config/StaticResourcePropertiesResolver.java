/*
 * Resolver that returns the one ResourceProperties object given at construction, on every call,
 * without recomputing it.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.resource.ResourceProperties;

public class StaticResourcePropertiesResolver implements ResourcePropertiesResolver {
    private final ResourceProperties props;

    public StaticResourcePropertiesResolver(ResourceProperties resourceProps) {
        props = resourceProps;
    }

    /**
     * @see com.velrerix.insight.config.ResourcePropertiesResolver#getProperties()
     */
    @Override
    public ResourceProperties getProperties () {
        return props;
    }
}
