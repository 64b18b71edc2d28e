/*
 * Emits a single error-count metric update for the analysis's endpoint when the analysis is
 * flagged as an error, and an empty list otherwise.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;

import java.util.Collections;
import java.util.List;

/**
 * Generates a {@link UpdateMetricCommand} for the error count
 */
@InsightComponent
public class ErrorIncrementCommandGenerator implements CommandGenerator<UpdateMetricCommand> {
    public ErrorIncrementCommandGenerator() {
        super();
    }

    /*
     * @see com.velrerix.insight.trace.analysis.CommandGenerator#generateCommands(com.velrerix.insight.trace.analysis.TraceAnalysis)
     */
    public List<UpdateMetricCommand> generateCommands(TraceAnalysis analysis) {
        // Non-error traces return an immutable empty list, which meets the never-null contract.
        if (!analysis.isError()) {
            return Collections.emptyList();
        }
        
        // The key pairs the endpoint's resource key with the error-count metric.
        ResourceMetricKey rmKey = ResourceMetricKey.valueOf(analysis.getEndPoint().getKey(), Metrics.ERROR_COUNT);
        // The counter value carries the analysis response time and a count of 1.0 for this one
        // trace.
        CounterMetricValue val = new CounterMetricValue(analysis.getResponseTime(), 1.0);
        return Collections.singletonList(new UpdateMetricCommand(rmKey, val));
    }
}
