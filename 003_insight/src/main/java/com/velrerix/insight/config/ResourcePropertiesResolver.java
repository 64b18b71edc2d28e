/*
 * Supplies a resource's properties on demand, either fixed or computed per call.
 */
package com.velrerix.insight.config;

import com.velrerix.insight.resource.ResourceProperties;

public interface ResourcePropertiesResolver {
    ResourceProperties getProperties ();
}
