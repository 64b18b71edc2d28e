/*
 * Provides one shared filter that changes nothing. Both transform methods hand back their own
 * argument, the same map or ResourceProperties object, so callers get no copy, and any change made
 * through the result reaches the input.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.resource.ResourceProperties.PropertyValue;

import java.util.Map;

public final class IdentityResourcePropertiesFilter extends AbstractResourcePropertiesFilter {
    /**
     * Private, so getInstance is the only way to obtain this filter.
     */
    private IdentityResourcePropertiesFilter() {
        super();
    }
    
    private static final IdentityResourcePropertiesFilter INSTANCE=new IdentityResourcePropertiesFilter();
    public static final IdentityResourcePropertiesFilter getInstance() { return INSTANCE; }

    /*
     * @see com.velrerix.insight.resource.ResourcePropertiesFilter#transform(java.util.Map)
     */
    @Override
    public Map<String,PropertyValue> transform(Map<String,PropertyValue> src) {
        return src;
    }

    /* 
     * @see com.velrerix.insight.util.transform.EntityTransformer#transform(java.lang.Object)
     */
    @Override
    public ResourceProperties transform (ResourceProperties src) {
        return src;
    }
}
