/*
 * Carries an agent's identity as a Serializable control command: the server resource, its resource
 * properties and its plugin set. All three are fixed at construction and read back through
 * getters.
 */
package com.velrerix.insight.agent.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.plugin.PluginSet;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;

import java.io.Serializable;

/**
 * Reports agent identity information to the repository.
 */
public class AgentIdentityCommand implements Command, Serializable {
    private static final long serialVersionUID = 845953141383138967L;

    private ServerResource server;

    private ResourceProperties serverProps;
    
    private PluginSet pluginSet;

    private AgentIdentityCommand() {
    }

    public AgentIdentityCommand(ServerResource server, ResourceProperties serverProps, PluginSet pluginSet) {
        this.server = server;
        this.serverProps = serverProps;
        this.pluginSet = pluginSet;
    }

    @Override
    public CommandType getCommandType() {
        // Returns the same control type as the heartbeat command.
        return CommandType.CONTROL;
    }

    public ServerResource getServer() {
        return server;
    }

    /**
     * The getter is named getServerProperties, while the field and its private setter use
     * serverProps.
     */
    public ResourceProperties getServerProperties() {
        return serverProps;
    }

    public PluginSet getPluginSet() {
        return pluginSet;
    }

    private void setServer(ServerResource server) {
        this.server = server;
    }

    private void setServerProps(ResourceProperties serverProps) {
        this.serverProps = serverProps;
    }

    private void setPluginSet(PluginSet pluginSet) {
        this.pluginSet = pluginSet;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reads the key and label straight from server, so printing an instance needs a non-null
        // server. The plugin set is left out of the text.
        return "AgentIdentityCommand[" + server.getKey() + ", label=" + server.getLabel() + ", props=" + serverProps + "]";
    }
}
