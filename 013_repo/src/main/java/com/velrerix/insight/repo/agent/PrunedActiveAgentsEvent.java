/*
 * Event that carries the servers pruned from the active agent set, kept as a read-only snapshot
 * taken when the event is built.
 */
package com.velrerix.insight.repo.agent;

import com.velrerix.insight.resource.ServerResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The "main" set of active agents has been pruned to exclude no-longer-active
 * agents
 */
public class PrunedActiveAgentsEvent extends ChangeActiveAgentsEvent {
	private static final long serialVersionUID = -828438934464006091L;
	private final List<ServerResource>	prunedServers;

	public PrunedActiveAgentsEvent(Object src, Collection<? extends ServerResource> pruned) {
		super(src);

		// Copying first means later changes to the caller's collection never show up here; a null
		// collection throws.
		prunedServers = Collections.unmodifiableList(new ArrayList<ServerResource>(pruned));
	}

	/**
	 * Callers that try to modify this list get UnsupportedOperationException.
	 */
	public final List<ServerResource> getPrunedServers () {
		return prunedServers;
	}
}
