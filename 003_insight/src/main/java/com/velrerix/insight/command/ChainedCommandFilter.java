package com.velrerix.insight.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Allows multiple CommandFilters to be registered in Spring. Runs them sorted by their order and lets the
 * command through only if every one of them passes it
 */
public class ChainedCommandFilter extends AbstractCommandFilter {
    private static final long serialVersionUID = -2465901981623697595L;
    private final List<CommandFilter> filters;

    /**
     * @param list filters
     */
    @Autowired
    public ChainedCommandFilter(Collection<? extends CommandFilter> list) {
    	// Copies the given collection so sorting does not touch the caller's one.
    	filters = new ArrayList<CommandFilter>(list);
        // Sorted by order(), lowest first, so RUN_FIRST filters see the command before RUN_LAST
        // ones.
        Collections.sort(filters);
    }

    @Override
    public boolean passCommand(Command cmd) {
        // Stops at the first rejecting filter; later filters are not consulted for that command.
        for (CommandFilter filter : filters) {
            if (!filter.passCommand(cmd)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void reset() {
        for(CommandFilter filter : filters) {
            filter.reset();
        }
    }
}
