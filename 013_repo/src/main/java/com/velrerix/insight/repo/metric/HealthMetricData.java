/*
 * Metric data that can also summarize health over a given time range.
 */
package com.velrerix.insight.repo.metric;

import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.util.time.TimeRange;

public interface HealthMetricData extends MetricData {
    HealthSummary getSummary(TimeRange range);

}
