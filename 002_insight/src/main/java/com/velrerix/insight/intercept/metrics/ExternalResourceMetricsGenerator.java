package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;

import java.util.Collection;

/**
 * Generates the metrics of the external resources used by the frames of its operation type
 */
public interface ExternalResourceMetricsGenerator extends MetricsGenerator {
    /**
     * @param externalFrames The trace's frames that used external resources
     */
    Collection<MetricsBag> generateMetrics(Trace trace, ResourceKey endpointKey, Collection<Frame> externalFrames);

    /**
     * @return {@code true} if {@link #generateEndpointMetrics(Trace, ResourceKey)} adds metrics
     * of the endpoint
     */
    boolean isGeneratingEndpointMetrics();

    /**
     * A generator returning false from isGeneratingEndpointMetrics() adds nothing here, as the
     * abstract generator's empty list shows.
     */
    Collection<MetricsBag> generateEndpointMetrics(Trace trace, ResourceKey endpointKey);
}
