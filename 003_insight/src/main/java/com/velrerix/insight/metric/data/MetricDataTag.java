package com.velrerix.insight.metric.data;

import com.velrerix.insight.metric.ResourceMetricKey;

/**
 * A named value attached to the data of one metric, e.g. a request URI that exemplifies the
 * requests it counts (see {@link MetricDataTagNames}).
 */
public class MetricDataTag {
    private final ResourceMetricKey key;
    private final String name;
    private final String value;

    /**
     * Fields are kept as given with no null checks. Without an equals override, tags compare by
     * identity.
     */
    public MetricDataTag(ResourceMetricKey key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public ResourceMetricKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
