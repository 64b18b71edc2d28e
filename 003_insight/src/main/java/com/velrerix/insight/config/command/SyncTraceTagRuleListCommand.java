package com.velrerix.insight.config.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.trace.tag.TraceTagRuleList;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;

/**
 * Temporarily used to ship {@link TraceTagRuleList} information to the agent.
 */
@Deprecated
public class SyncTraceTagRuleListCommand implements Command, Serializable {
    /**
     * May be null; hashCode and equals go through ObjectUtil so a null list does not throw.
     */
    private TraceTagRuleList ruleList;
    private static final long serialVersionUID = 2528648301208606494L;
    /**
     * Package-private no-arg constructor leaves ruleList null.
     */
    SyncTraceTagRuleListCommand() {
        
    }
    /* (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        // Always UNKNOWN, like SyncAgentCommand.
        return CommandType.UNKNOWN;
    }
    /**
     * @param rules one or more trace tag rules
     */
    public SyncTraceTagRuleListCommand(TraceTagRuleList rules) {
        this.ruleList = rules;
    }
    /**
     * 
     * @return current {@link TraceTagRuleList} 
     */
    public TraceTagRuleList getRuleList() {
        return ruleList;
    }
    /**
     * set current {@link TraceTagRuleList}
     * @param rules {@link TraceTagRuleList} one or more trace tag rules.
     */
    public void setRuleList(TraceTagRuleList rules) {
        this.ruleList = rules;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getRuleList());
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

        // Exact class match, so subclasses never compare equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        SyncTraceTagRuleListCommand other = (SyncTraceTagRuleListCommand) obj;
        return ObjectUtil.typedEquals(getRuleList(), other.getRuleList());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Fixed name rather than getClass().getSimpleName(), so subclasses still print as
        // SyncTraceTagRuleListCommand.
        StringBuilder sb = new StringBuilder("SyncTraceTagRuleListCommand");
        sb.append("[ruleList=").append(ruleList)
          .append(']')
          ;
        return sb.toString();
    }
    
    
}
