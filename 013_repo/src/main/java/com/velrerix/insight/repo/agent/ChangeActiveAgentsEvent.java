package com.velrerix.insight.repo.agent;

import org.springframework.context.ApplicationEvent;

/**
 * "Parent" event for all those that represent a state change in the
 * {@link ActiveAgents} cache
 */
public class ChangeActiveAgentsEvent extends ApplicationEvent {
	private static final long serialVersionUID = 8610149111982681897L;

	public ChangeActiveAgentsEvent(Object src) {
		super(src);
	}

}
