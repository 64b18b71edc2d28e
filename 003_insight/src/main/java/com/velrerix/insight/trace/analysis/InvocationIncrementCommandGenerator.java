/*
 * Turns a finished trace analysis into a single metric update that counts one invocation of its
 * endpoint, keyed by the endpoint's resource key and the invocation-count metric.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.resource.Resource;

import java.util.Collections;
import java.util.List;

@InsightComponent
public class InvocationIncrementCommandGenerator implements CommandGenerator<UpdateMetricCommand> {
    public InvocationIncrementCommandGenerator() {
        super();
    }

    @Override
    public List<UpdateMetricCommand> generateCommands(TraceAnalysis analysis) {
        Resource endPoint = analysis.getEndPoint();
        ResourceMetricKey rmKey = ResourceMetricKey.valueOf(endPoint.getKey(), Metrics.INVOCATION_COUNT);
        // The counter value pairs the analysis's response time with an amount of 1.0, so each
        // analysis adds one to the count.
        CounterMetricValue value = new CounterMetricValue(analysis.getResponseTime(), 1.0d);
        return Collections.singletonList(new UpdateMetricCommand(rmKey, value));
    }
}
