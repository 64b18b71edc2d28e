package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Trace;

import java.util.Collection;

/**
 * Turns the frames of one operation type in a trace into metrics
 */
public interface MetricsGenerator {
    /**
     * The operation type whose frames this generator turns into metrics.
     */
    OperationType getOperationType();

    /**
     * @param endpointKey The key of the trace's endpoint
     */
    Collection<MetricsBag> generateMetrics(Trace trace, ResourceKey endpointKey);
}
