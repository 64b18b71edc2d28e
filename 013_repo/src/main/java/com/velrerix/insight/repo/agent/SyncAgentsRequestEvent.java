package com.velrerix.insight.repo.agent;

import org.springframework.context.ApplicationEvent;

/**
 * Request to update the core agent related cached information
 */
public class SyncAgentsRequestEvent extends ApplicationEvent {
	private static final long serialVersionUID = 7452596968469436287L;

	public SyncAgentsRequestEvent(Object src) {
		super(src);
	}

}
