package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.command.Command;

import java.util.List;

/**
 * Translates a given {@link TraceAnalysis} to one (or more) {@link Command}-s
 */
public interface CommandGenerator<T extends Command> {
    /*
     * Never returns null - an empty list is returned if there is nothing to report
     */
    List<T> generateCommands(TraceAnalysis analysis);
}
