/*
 * Event naming, by its ResourceKey, a resource that was synced; the key is passed to
 * ResourceEvent.
 */
package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

public class ResourceSyncedEvent extends ResourceEvent {

	private static final long serialVersionUID = -8700033621447366149L;

	public ResourceSyncedEvent(final ResourceKey resource) {
		super(resource);
	}
	
}
