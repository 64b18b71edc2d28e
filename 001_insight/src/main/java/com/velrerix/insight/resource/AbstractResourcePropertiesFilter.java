/*
 * Base for resource property filters, tying the entity transformer to ResourceProperties through
 * the class passed to the superclass constructor.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.util.transform.AbstractEntityTransformer;

public abstract class AbstractResourcePropertiesFilter
                extends AbstractEntityTransformer<ResourceProperties>
                implements ResourcePropertiesFilter {
    protected AbstractResourcePropertiesFilter () {
        super(ResourceProperties.class);
    }
}
