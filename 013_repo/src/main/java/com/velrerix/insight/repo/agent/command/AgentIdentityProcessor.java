/*
 * Handles the deprecated agent identity command by syncing the reporting server and its properties
 * into the resource repository. When the command carries a plugin set, it also registers that set
 * with the plugin repository. Beyond this it only writes a debug line built from the server's IP
 * and process-id properties when they are present.
 */
package com.velrerix.insight.repo.agent.command;

import com.velrerix.insight.agent.command.AgentIdentityCommand;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.repo.plugin.PluginRepo;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;

import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@InsightComponent
public class AgentIdentityProcessor extends AbstractProcessor<AgentIdentityCommand> {
    private ResourceRepo repo;
    private PluginRepo pluginRepo;

    @Autowired
    public AgentIdentityProcessor(ResourceRepo repoResource, PluginRepo repoPlugin) {
        super(AgentIdentityCommand.class);

        this.repo = repoResource;
        this.pluginRepo = repoPlugin;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(AgentIdentityCommand command) {
        final ResourceProperties    serverProperties=command.getServerProperties();
        final ServerResource        server=command.getServer();
        // The property lookups run only with debug logging on; a missing property becomes a single
        // space in the message instead of a null value.
        if (log.isDebugEnabled()) {
            final ResourceProperties.PropertyValue   ip=serverProperties.getProperty("system.net.ip");
            final ResourceProperties.PropertyValue   pid=serverProperties.getProperty("java.pid");
            final String                      ipInfo=(ip == null) ? " " : (" ip=" + ip.getValue());
            final String                                  pidInfo=(pid == null) ? " " : (" pid=" + pid.getValue());
            log.debug("Agent Identity: " + server.getLabel() + "(" + ipInfo + pidInfo + ")");
        }
        // The server resource is synced first and its properties second, both on every command.
        repo.syncResource(server);
        repo.syncResourceProperties(serverProperties);

        // Commands without a plugin set leave the plugin repository untouched.
        if (command.getPluginSet() != null) {
            pluginRepo.addPluginSet(command.getPluginSet());
        }
    }
}
