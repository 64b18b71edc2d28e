package com.velrerix.insight.command;

import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportAttacher;

import java.io.Serializable;

/**
 * Processor base. Implementations must supply the {@link Command} implementation class that they
 * process/execute. In addition, it derives from {@link CollectionDataTransportAttacher} in order to
 * also accept {@link Command}s received as transport data
 */
public abstract class AbstractProcessor<T extends Command> extends CollectionDataTransportAttacher implements Processor {
    private final Class<T> commandClass;

    protected AbstractProcessor(Class<T> clazz) {
        // Assigned before the null check; a null still throws, so no processor ever exists without
        // a command class.
        commandClass = clazz;
        if (clazz == null) {
            throw new IllegalStateException("No command class provided");
        }
    }

    /*
     * @see com.velrerix.insight.command.Processor#canProcess(com.velrerix.insight.command.Command)
     */
    @Override
    public final boolean canProcess(Command command) {
        // Exact class match only: subclasses of the command class are rejected here, unlike
        // handleData below. A null command throws NullPointerException.
        Class<?> cmdClass = command.getClass();
        return commandClass.equals(cmdClass);
    }

    /*
     * @see com.velrerix.insight.command.Processor#execute(com.velrerix.insight.command.Command)
     */
    @Override
    public final void execute(Command command) {
        // cast throws ClassCastException if execute is called with a command that canProcess would
        // have rejected.
        executeCommand(commandClass.cast(command));
    }

    /**
     * @return The {@link Class} of the commands that this processor handles - only commands of
     * exactly this class are accepted by {@link #canProcess(Command)}
     */
    public final Class<T> getCommandClass() {
        return commandClass;
    }

    /**
     * Base implementation of data-transport handler executes the data if it is an instance of
     * the processor's command class (or a sub-class of it)
     */
    @Override
    protected void handleData(CollectionDataTransport xport, Serializable data, ClassLoader threadLoader, ClassLoader myLoader) {
        Class<T> procClass = getCommandClass();
        // Unlike canProcess, subclasses are accepted here; null or other data types are silently
        // ignored.
        if ((data != null) && (procClass.isAssignableFrom(data.getClass()))) {
            executeCommand(procClass.cast(data));
        }
    }

    /**
     * Called to execute a command instance
     *
     * @param command The non-<code>null</code> instance to be executed
     */
    public abstract void executeCommand(T command);
}
