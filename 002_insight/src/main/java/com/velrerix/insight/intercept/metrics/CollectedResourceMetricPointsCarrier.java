package com.velrerix.insight.intercept.metrics;

import java.util.List;

/**
 * Carries the metrics of a trace if they have already been collected
 */
public interface CollectedResourceMetricPointsCarrier {
    /**
     * When false, getMetrics() already holds the trace's metrics.
     */
    boolean isMetricsAnalysisRequired();

    List<CollectedResourceMetricPoints> getMetrics();
}
