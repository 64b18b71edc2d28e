/*
 * Stores resource properties in the ResourceRepo, which can receive them in two ways. One is as a
 * SyncResourcePropertiesCommand through the deprecated executeCommand. The other is as
 * SyncAgentPropertiesCollectionData through handleData. Both paths end in syncResourceProperties.
 */
package com.velrerix.insight.repo.resource.command;

import com.velrerix.insight.agent.dispatch.data.SyncAgentPropertiesCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.command.SyncResourcePropertiesCommand;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class SyncResourcePropertiesProcessor extends AbstractProcessor<SyncResourcePropertiesCommand> {
	
	@Autowired
	public SyncResourcePropertiesProcessor(final ResourceRepo repo) {
		super( SyncResourcePropertiesCommand.class );
		resourceRepo = repo;
	}
	
	private ResourceRepo resourceRepo;

	// Properties sent as a command
	@Override
	@InsightEndPoint @Deprecated
	public void executeCommand(final SyncResourcePropertiesCommand command) {
		ResourceProperties resProps = command.getResourceProperties();
		resourceRepo.syncResourceProperties(resProps);
	}

	// Properties sent as agent collection data
	@Override
	protected void handleData(final CollectionDataTransport transport, final Serializable data, final ClassLoader threadLoader, final ClassLoader myLoader) {
		// Only agent property data is handled here. Any other payload is passed unchanged to
		// AbstractProcessor.handleData, so this processor keeps the base handling for everything
		// else.
		if (data instanceof SyncAgentPropertiesCollectionData) {
			SyncAgentPropertiesCollectionData message = (SyncAgentPropertiesCollectionData)data;
			// Rebuilds a ResourceProperties from the message's server and properties, so the repo
			// gets the same object type as on the command path.
			ResourceProperties resProps = new ResourceProperties(message.getServer(), message.getProperties());
			resourceRepo.syncResourceProperties(resProps);
		}
		else {
			super.handleData(transport, data, threadLoader, myLoader);
		}
	}

}
