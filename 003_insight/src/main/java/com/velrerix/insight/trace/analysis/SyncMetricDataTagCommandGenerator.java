/*
 * Attaches the endpoint's example value as a "requestUriExample" tag to the endpoint response-time
 * metric of every resource in a trace analysis, one command per resource.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.SyncMetricDataTagCommand;
import com.velrerix.insight.resource.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@InsightComponent
public class SyncMetricDataTagCommandGenerator implements CommandGenerator<SyncMetricDataTagCommand> {

    @Override
    public List<SyncMetricDataTagCommand> generateCommands(TraceAnalysis analysis) {
        Set<Resource> resources = analysis.getResources();
        List<SyncMetricDataTagCommand> commands = new ArrayList<SyncMetricDataTagCommand>(resources.size());
        String tagName = "requestUriExample";
        // Read once and shared, so every resource gets the same example from the endpoint
        // analysis, including resources other than the endpoint.
        String tagValue = analysis.getEndPointAnalysis().getExample();
        for (Resource r : resources) {
            ResourceMetricKey rmKey = ResourceMetricKey.valueOf(r.getKey(), Metrics.ENDPOINT_RESPONSE_TIME);
            commands.add(new SyncMetricDataTagCommand(rmKey, tagName, tagValue));
        }
        return commands;
    }

}
