package com.velrerix.insight.repo.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

import org.springframework.context.ApplicationEvent;

/**
 * Base of the events published when a stored resource changes; the source is the resource's key.
 */
public abstract class ResourceEvent extends ApplicationEvent {

	private static final long serialVersionUID = 4211790622036571457L;

	public ResourceEvent(final ResourceKey resource) {
		// The key becomes the event source, which listeners read back through getSource.
		super(resource);
	}

}
