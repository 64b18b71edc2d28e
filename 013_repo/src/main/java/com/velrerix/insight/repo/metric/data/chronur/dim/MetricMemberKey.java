/*
 * Adapts a MetricKey to the cube's member key interface, handing the key string, hashing and
 * equality to the wrapped MetricKey, so two member keys built from equal metric keys match.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;

/**
 * Key of a metric member: the metric key's string form.
 */
public class MetricMemberKey implements CMemberKey {
    private final MetricKey metricKey;

    public MetricMemberKey(MetricKey metric) {
        this.metricKey = metric;
    }

    /**
     * Gives back the wrapped MetricKey unchanged.
     */
    public MetricKey getMetricKey() {
        return metricKey;
    }

    @Override
    public String getKey() {
        return metricKey.getKey();
    }

    @Override
    public int hashCode() {
        return metricKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows MetricKey.equals rather than the key string, so it matches hashCode
        // above.
        return (obj instanceof MetricMemberKey) && metricKey.equals(((MetricMemberKey) obj).metricKey);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
