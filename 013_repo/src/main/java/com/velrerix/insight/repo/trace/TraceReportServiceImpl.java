/*
 * Handles an incoming trace report. For each trace, the analysis workflow produces commands, which
 * are passed one by one to CommandService. The trace is then aborted through
 * InterceptConfiguration: always when there are no commands, and when there are commands only if
 * the ratio tracker allows it. Two atomic counters record traces processed and traces aborted.
 */
package com.velrerix.insight.repo.trace;

import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandService;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.trace.TraceReport;
import com.velrerix.insight.trace.analysis.TraceAnalysisWorkflow;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.PercentageTracker;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Processes a {@link TraceReport} from a client.
 */
public class TraceReportServiceImpl implements TraceReportService {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final CommandService commandService;
    private final TraceAnalysisWorkflow traceWorkflow;
    /**
     * This counter is incremented once for every trace in a report, whether or not the trace is
     * aborted.
     */
    private final AtomicLong tracesProcessed = new AtomicLong(0L);
    private final AtomicLong tracesAborted = new AtomicLong(0L);
    /**
     * Decides whether a trace that produced commands is also aborted. Traces without commands
     * bypass it.
     */
    private final PercentageTracker traceAbortRatioTracker = new PercentageTracker("traceAbortRatio");

    @Autowired
    public TraceReportServiceImpl(TraceAnalysisWorkflow traceAnalysisWorkflow, CommandService cmdService) {
        traceWorkflow = traceAnalysisWorkflow;
        commandService = cmdService;
        // The ratio comes from the system property insight.trace.abort.ratio and defaults to 95. A
        // non-integer value makes construction fail with NumberFormatException.
        traceAbortRatioTracker.setTrackedRatio(Integer.parseInt(System.getProperty("insight.trace.abort.ratio", "95")));
    }

    @InsightEndPoint
    @Override
    public void processReport(TraceReport report) {
        Collection<? extends TraceInterface> traces = report.getTraces();
        // A report with no traces returns before the configuration is fetched, and neither counter
        // changes.
        if (ListUtil.size(traces) <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("No traces to process");
            }
            return;
        }

        final InterceptConfiguration config = InterceptConfiguration.getInstance();
        for (TraceInterface traceAccess : traces) {
            // make sure to get it before any aborting is done
            Trace trace = traceAccess.asTrace();
            if (log.isDebugEnabled()) {
                log.debug("Processing trace " + trace);
            }

            Collection<? extends Command> commands = traceWorkflow.processTrace(traceAccess);
            if (ListUtil.size(commands) > 0) {
                processCommands(commands);
                // Both abort paths increment tracesAborted. For example, a report of three traces
                // where one yields no commands and the tracker refuses the other two adds 3 to
                // tracesProcessed but only 1 to tracesAborted.
                if (traceAbortRatioTracker.isValueProcessingAllowed()) {
                    config.abortTrace();
                    tracesAborted.incrementAndGet();
                    if (log.isTraceEnabled()) {
                        log.trace("Aborted trace after processing commands: " + trace);
                    }
                }
            }
            else {
                config.abortTrace();
                tracesAborted.incrementAndGet();
                if (log.isTraceEnabled()) {
                    log.trace("Aborted trace (no commands): " + trace);
                }
            }
            
            tracesProcessed.incrementAndGet();
        }
    }

    @Override
    public long getTracesProcessed() {
        return tracesProcessed.get();
    }

    public long getTracesAborted() {
        return tracesAborted.get();
    }

    /**
     * Each command is processed independently. An exception is caught, logged only at debug level
     * and dropped, so one failing command neither stops the remaining commands nor interrupts the
     * trace loop in processReport.
     */
    void processCommands(Collection<? extends Command> commands) {
        if (ListUtil.size(commands) <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("No commands to process");
            }
            return;
        }

        for (Command command : commands) {
            try {
                this.commandService.processCommand(command);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error (" + e.getClass().getSimpleName() + ") processing command=" + command + ": " + e.getMessage(), e);
                }
                // do not propagate further since there is little we can do
                // about it...
            }
        }
    }

}
