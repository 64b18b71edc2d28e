/*
 * Wraps a failed command together with a fixed try count. Its type, hash and equality come from
 * the wrapped command plus the count, and getCommands returns the wrapped command as a one-element
 * list.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

public class RequeuedCommand implements RepeatedCommand {
	private static final long serialVersionUID = 521592456163819144L;
	private final Command failedCommand;
    private final int tries;

    public RequeuedCommand(Command command, int numTries) {
        failedCommand = command;
        tries = numTries;
    }
    
	@Override
    public CommandType getCommandType () {
    	// The constructor accepts a null command, and in that case the type falls back to UNKNOWN.
    	if (failedCommand == null) {
    		return CommandType.UNKNOWN;
    	}
    	
    	return failedCommand.getCommandType();
    }
	
    public int getTries () {
        return tries;
    }
    
    public List<Command> getCommands () {
		return Collections.singletonList(failedCommand);
	}
    
    @Override
	public int hashCode()
	{
		return getTries() + ObjectUtil.hashCode(failedCommand);
	}
	
    @Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
	
		final RequeuedCommand other=(RequeuedCommand) obj;
		// Two wrappers are equal only when both the try count and the wrapped command match.
		return (getTries() == other.getTries())
			&& ObjectUtil.typedEquals(failedCommand, other.failedCommand);
	}
	
    @Override
	public String toString()
	{
		return "RequeuedCommand[failedCommand=" + failedCommand + ", tries=" + tries + "]";
	}
}
