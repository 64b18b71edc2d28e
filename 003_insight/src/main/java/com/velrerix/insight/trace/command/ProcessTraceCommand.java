package com.velrerix.insight.trace.command;

import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.command.RepeatableCommand;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.ObjectUtil;

/**
 * {@link RepeatableCommand} to trigger a {@link Trace} to be processed
 */
public class ProcessTraceCommand implements RepeatableCommand {
    private static final long serialVersionUID = -6089109469566633293L;
    private Trace trace;

    /**
     * Package-private so that only same-package code can create a command with no trace; setTrace
     * fills it in afterwards.
     */
    ProcessTraceCommand() {
        // for internal use
    }

    /*
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        return CommandType.TRACES;
    }

    /**
     * Creates an instance of {@code ProcessTraceCommand} with the given {@link Trace}.
     * 
     * @param traceValue The {@link Trace} implementation
     */
    public ProcessTraceCommand(Trace traceValue) {
        trace = traceValue;
    }

    /**
     * Retrieves the stored {@link Trace} result.
     * 
     * @return the {@link Trace} object
     */
    public Trace getTrace() {
        return trace;
    }

    /*
     * Internal setter method.
     */
    void setTrace(Trace traceValue) {
        trace = traceValue;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only the trace is hashed, because equals compares nothing but the trace.
        return ObjectUtil.hashCode(getTrace());
    }

    /*
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        // Requires the exact same class rather than instanceof, so a subclass instance never
        // equals a base instance and equals stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ProcessTraceCommand other = (ProcessTraceCommand) obj;
        return ObjectUtil.typedEquals(getTrace(), other.getTrace());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ProcessTrace[trace=" + getTrace() + "]";
    }
}
