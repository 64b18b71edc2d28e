package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;

/**
 * A resource tied to one end point of one application.
 */
public interface EndPointAwareResource extends ApplicationAwareResource, TraceSourceAwareResource {
    EndPointName getEndPointName();

    ResourceKey getApplicationEndPointKey();
}
