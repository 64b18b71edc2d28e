/*
 * Turns a trace analysis into one metric update that records the response-time point under its
 * endpoint's resource key and the endpoint response-time metric.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.resource.Resource;

import java.util.Arrays;
import java.util.List;

@InsightComponent
public class ResponseTimeCommandGenerator implements CommandGenerator<UpdateMetricCommand> {
    public ResponseTimeCommandGenerator() {
        super();
    }

    @Override
    public List<UpdateMetricCommand> generateCommands(TraceAnalysis analysis) {
        Resource endPoint = analysis.getEndPoint();
        ResourceMetricKey rmKey = ResourceMetricKey.valueOf(endPoint.getKey(), Metrics.ENDPOINT_RESPONSE_TIME);
        // Arrays.asList yields a fixed-size list, so callers cannot add to the returned commands.
        return Arrays.asList(
                new UpdateMetricCommand(rmKey, analysis.getResponseTimePoint()));
    }
}
