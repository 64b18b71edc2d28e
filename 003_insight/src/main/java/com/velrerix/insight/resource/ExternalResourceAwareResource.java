package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;

/**
 * Represents a Resource that is indirectly relied upon by an {@link Application}
 * to fulfill the appearance of an {@link EndPointName} at a {@link ServerName}
 */
public interface ExternalResourceAwareResource
                        extends EndPointAwareResource, ServerAwareResource {
    /**
     * @return The {@link ResourceKey} of the {@link #getExternalResourceName()}
     */
    ResourceKey getExternalResourceKey();

    /**
     * @return The {@link ExternalResourceName} seen by the target {@link Application}
     * and {@link ServerResource}
     */
    ExternalResourceName getExternalResourceName();
}
