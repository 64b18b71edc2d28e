/*
 * Combines application and server awareness and adds the key for the application-on-server
 * pairing.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

public interface ApplicationServerAwareResource extends
		ApplicationAwareResource, ServerAwareResource {
	ResourceKey getApplicationServerKey();
}
