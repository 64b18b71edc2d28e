/*
 * Takes a trace through filtering, analysis and command generation. A filtered trace yields an
 * empty list and is never analyzed. For any other trace, the TraceAnalysisService result feeds an
 * aggregating command generator, and the commands from the aggregated metrics generators, which
 * also get the raw trace access, are appended to that list.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.intercept.metrics.MetricsGenerator;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.trace.TraceFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceAnalysisWorkflow  {
    private final Log            log;
    private TraceFilter          filter;
    private TraceAnalysisService analyzer;
    private CommandGenerator<Command>        commandGenerator;
    private AggregatingMetricsGenerator    metricsGenerators;
    
	public TraceAnalysisWorkflow(TraceFilter traceFilter,
                                 TraceAnalysisService analysisService,
                                 Collection<? extends CommandGenerator<? extends Command>> commandGenerators,
                                 Collection<? extends MetricsGenerator> metricCommandsGenerators) {
        log = LogFactory.getLog(getClass());
        filter = traceFilter;
        analyzer = analysisService;
        // Both collections are wrapped once here, so each trace goes through a single generator
        // call per kind.
        commandGenerator = new AggregatingCommandGenerator(commandGenerators);
        metricsGenerators = new AggregatingMetricsGenerator(metricCommandsGenerators);
    }

    /**
     * Processes a trace into a list of commands
     *
     * First filters the trace, then analyzes it and creates the list of commands
     *
     * @param traceAccess trace to analyze
     * @return list of commands that can be sent to a server
     */
	public List<Command> processTrace(TraceInterface traceAccess) {
        // Used only for the trace id in the debug log.
        Trace trace = traceAccess.asTrace();
        if (filter.filters(traceAccess)) {
            if (log.isDebugEnabled()) {
                log.debug("Trace [" + trace.getId() + "] was filtered");
            }
            // Collections.emptyList is immutable, so callers must not add to the list returned for
            // a filtered trace.
            return Collections.emptyList();
        }
        TraceAnalysis analysis = analyzer.analyze(traceAccess);
        List<Command> commands = commandGenerator.generateCommands(analysis);
        List<Command> metricGeneratorsCommands = metricsGenerators.generateCommands(traceAccess, analysis);
        // Appends in place, so the aggregated command generator must return a modifiable list.
        commands.addAll(metricGeneratorsCommands);
        return commands;
    }
}
