/*
 * Turns a trace analysis into a command to store its trace, together with its tags, errors,
 * response-time point and the keys of the resources it touches. Sensitive traces produce no
 * command.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@InsightComponent
public class StoreTraceCommandGenerator implements CommandGenerator<StoreTraceCommandV18> {

    @Override
    public List<StoreTraceCommandV18> generateCommands(TraceAnalysis analysis) {
        Trace trace = analysis.getTrace();
        if (trace.isSensitive()) {
            return Collections.emptyList();
        }
        
        // A hash set, so the endpoint key and the keys the trace adds for its external resources
        // appear once each even when they overlap.
        Set<ResourceKey> resourceKeys = new HashSet<ResourceKey>();
        Resource endPoint = analysis.getEndPoint();
        resourceKeys.add(endPoint.getKey());
        trace.addExternalResourceKeys(resourceKeys);
        StoreTraceCommandV18 command = new StoreTraceCommandV18(analysis.getTrace(), analysis.getTraceTags(), resourceKeys, analysis.getErrors(), analysis.getResponseTimePoint());
        return Collections.singletonList(command);
    }

}
