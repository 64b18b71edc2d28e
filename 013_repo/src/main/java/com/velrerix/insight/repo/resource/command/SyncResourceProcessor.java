/*
 * Handles SyncResourceCommand by passing the command's resource straight to
 * ResourceRepo.syncResource. The repo is injected through the constructor.
 */
package com.velrerix.insight.repo.resource.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.command.SyncResourceCommand;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class SyncResourceProcessor extends AbstractProcessor<SyncResourceCommand> {
	
	@Autowired
	public SyncResourceProcessor(final ResourceRepo repo) {
		// The command class given to AbstractProcessor fixes which command type this processor is
		// registered for.
		super( SyncResourceCommand.class );
		resourceRepo = repo;
	}
	
	private ResourceRepo resourceRepo;

	@Override
	@InsightEndPoint
	public void executeCommand(final SyncResourceCommand command) {
		// No null check is made here; whatever the command carries goes to the repo as it is.
		final Resource resource = command.getResource();
		resourceRepo.syncResource(resource);
	}
	
}
