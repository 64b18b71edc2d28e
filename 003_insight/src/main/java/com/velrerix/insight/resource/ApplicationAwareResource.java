/*
 * Marks a resource that belongs to an application and exposes that application's name and resource
 * key.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.resource.ResourceKey;

public interface ApplicationAwareResource extends Resource {
	ApplicationName getApplicationName();

	ResourceKey getApplicationKey();
}
