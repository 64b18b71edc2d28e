package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerNameCarrier;

/**
 * Represents a {@link Resource} which is associated with a specific server
 */
public interface ServerAwareResource extends Resource, ServerNameCarrier {
    /**
     * @return The {@link ResourceKey} of the associated {@link ResourceType#SERVER SERVER}
     * resource
     */
    ResourceKey getServerKey();
}
