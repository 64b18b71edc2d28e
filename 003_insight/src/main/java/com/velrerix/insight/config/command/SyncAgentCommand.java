/*
 * Holds an InsightConfig together with a per-minute trace limit as one Serializable command, set
 * through the constructor or the setters. Equality, hashing and the text form are all built from
 * just these two values, so two commands with the same limit and equal configs compare equal and
 * hash alike.
 */
package com.velrerix.insight.config.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;

/**
 * Temporarily used to ship configuration information to the agent.
 *
 */
@Deprecated
public class SyncAgentCommand implements Command, Serializable  {
    private InsightConfig config;
    private int maxNumberOfTracesPerMinute;
    
    private static final long serialVersionUID = -44266609278744120L;
    /**
     * Leaves config null and the limit at 0 until the setters are called.
     */
    SyncAgentCommand() {
    }
    /* (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        // The type is fixed and does not depend on either field.
        return CommandType.UNKNOWN;
    }
    /**
     * @param insightConfig see com.velrerix.insight.config.InsightConfig
     * @param maxTracesPerMinute see com.velrerix.insight.config.InsightConfig
     */
    public SyncAgentCommand(InsightConfig insightConfig, int maxTracesPerMinute) {
        this.config = insightConfig;
        this.maxNumberOfTracesPerMinute = maxTracesPerMinute;
        
    }
    
    /**
     * @return see com.velrerix.insight.config.InsightConfig
     */
    public InsightConfig getConfig() {
        return config;
    }
    /**
     * @return maximum number of traces that should be sent from agent to server in a minute  
     */
    public int getMaxNumberOfTracesPerMinute() {
        return maxNumberOfTracesPerMinute;
    }
    
    /**
     * @param insightConfig
     * see com.velrerix.insight.config.InsightConfig 
     */
    public void setConfig(InsightConfig insightConfig) {
        this.config = insightConfig;
    }
    
    /**
     * @param maxTracesPerMinute
     * see com.velrerix.insight.config.InsightConfig 
     */
    public void setMaxNumberOfTracesPerMinute(int maxTracesPerMinute) {
        this.maxNumberOfTracesPerMinute = maxTracesPerMinute;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Sums the limit and the config's hash; int overflow just wraps, which is harmless for a
        // hash. For example, a limit of 100 and a config hash of 7 give 107.
        return getMaxNumberOfTracesPerMinute() + ObjectUtil.hashCode(getConfig());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // SyncAgentCommand and the relation stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        SyncAgentCommand other = (SyncAgentCommand) obj;
        return (getMaxNumberOfTracesPerMinute() == other.getMaxNumberOfTracesPerMinute())
            && ObjectUtil.typedEquals(getConfig(), other.getConfig())
            ;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // getSimpleName puts the runtime class name first, giving for example
        // SyncAgentCommand[maxTraces=100, config=...], and a null config prints as null.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[maxTraces=").append(getMaxNumberOfTracesPerMinute())
          .append(", config=").append(getConfig())
          .append("]")
          ;
        return sb.toString();
    }
    
    
}
