/*
 * Packages one heartbeat from an agent as a control command. The server resource, the agent's
 * runtime state, a beat count and a millisecond timestamp travel together in one Serializable
 * object. Callers fill it through one of the public constructors and read it back through the
 * getters. After construction the values change only through the private setters.
 */
package com.velrerix.insight.agent.command;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.resource.ServerResource;

import java.io.Serializable;

public class AgentHeartbeatCommand implements Command, Serializable {
    private ServerResource serverResource;
    
    private InsightAgentRuntimeState config;
 
    private int beat;
    
    private long timeStampMS;
    
    private static final long serialVersionUID = 5658039875379050029L;
    
    private AgentHeartbeatCommand() {
    }
    
    public AgentHeartbeatCommand(ServerResource serverResource, InsightAgentRuntimeState config, int beat) {
        // Stamps the heartbeat with the wall-clock time at construction, in milliseconds since the
        // epoch; the four-argument constructor takes the time explicitly instead.
        this(serverResource, config, beat, System.currentTimeMillis());
    }

    public AgentHeartbeatCommand(ServerResource serverResource, InsightAgentRuntimeState config, int beat, long timeStampMS) {
        this.serverResource = serverResource;
        this.config = config;
        this.beat = beat;
        this.timeStampMS = timeStampMS;
    }
    
    @Override
    public CommandType getCommandType() {
        // Returns the same control type as AgentIdentityCommand.
        return CommandType.CONTROL;
    }

    public ServerResource getServerResource() {
        return serverResource;
    }
    
    public int getBeat() {
        return beat;
    }

    private void setServerResource(ServerResource serverResource) {
        this.serverResource = serverResource;
    }

    private void setConfig(InsightAgentRuntimeState config) {
        this.config = config;
    }

    private void setBeat(int beat) {
        this.beat = beat;
    }

    private void setTimeStampMS(long timeStampMS) {
        this.timeStampMS = timeStampMS;
    }

    public InsightAgentRuntimeState getConfig() {
        return config;
    }

    public long getTimeStampMS() {
        return timeStampMS;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AgentHeartbeatCommand[" + "serverResource=" + serverResource + ", config=" + config + ", beat=" + beat + ", timeStampMS=" + timeStampMS + "]";
    }
}
