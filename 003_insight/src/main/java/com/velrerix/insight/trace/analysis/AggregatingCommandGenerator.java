/*
 * Merges several command generators into one. Each call runs every delegate on the same analysis,
 * in the collection's iteration order, and joins their results into one new list.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.command.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AggregatingCommandGenerator implements CommandGenerator<Command> {
	/**
	 * The delegate collection is stored as given, not copied, so later changes to it show up in
	 * later calls.
	 */
	private Collection<? extends CommandGenerator<? extends Command>> generators;
    public AggregatingCommandGenerator(Collection<? extends CommandGenerator<? extends Command>> delegates) {
    	generators = delegates;
    }

    /*
     * @see com.velrerix.insight.trace.analysis.CommandGenerator#generateCommands(com.velrerix.insight.trace.analysis.TraceAnalysis)
     */
    public List<Command> generateCommands(TraceAnalysis analysis) {
    	// The delegate count is only an initial capacity, because each delegate may return any
    	// number of commands.
    	List<Command> res = new ArrayList<Command>(generators.size());
        for (CommandGenerator<? extends Command> gen : generators) {
            res.addAll(gen.generateCommands(analysis));
        }
        return res;
    }
}
