/*
 * Event naming, by its ResourceKey, a resource that was removed; the key is passed to
 * ResourceEvent.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

public class ResourceRemovedEvent extends ResourceEvent {

	private static final long serialVersionUID = -14130872106676443L;

	public ResourceRemovedEvent(final ResourceKey resource) {
		super(resource);
	}
	
}
