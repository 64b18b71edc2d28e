package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;

/**
 * The kinds of resource. The type name is the "type" of their keys: the last part of it names
 * the resource that the key's own name stands for (see ResourceKey).
 */
public enum ResourceType {
    /**
     * Only the end point and external kinds are timed by traces. The others take their health from
     * application or instance health metrics.
     */
    APPLICATION("Application", Metrics.APPLICATION_HEALTH, false),
    SERVER("Server", Metrics.APPLICATION_INSTANCE_HEALTH, false),
    APPLICATION_SERVER("Application.Server", Metrics.APPLICATION_INSTANCE_HEALTH, false),
    APPLICATION_END_POINT("Application.EndPoint", Metrics.HEALTH, true),
    APPLICATION_SERVER_END_POINT("Application.Server.EndPoint", Metrics.HEALTH, true),
    APPLICATION_SERVER_EXTERNAL_RESOURCE("Application.Server.External", Metrics.HEALTH, true),
    STUB("Application.Stub", Metrics.HEALTH, false);

    private final String typeName;
    private final MetricKey healthMetric;
    private final boolean responseTimeAware;

    ResourceType(String typeName, MetricKey healthMetric, boolean responseTimeAware) {
        this.typeName = typeName;
        this.healthMetric = healthMetric;
        this.responseTimeAware = responseTimeAware;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the key of the metric that tells the health of the resource of the given key
     */
    public ResourceMetricKey getHealthKey(ResourceKey key) {
        // The key's own type is not checked against this constant.
        return ResourceMetricKey.valueOf(key, healthMetric);
    }

    /**
     * @return {@code true} if traces time the resource, so that it has a response time metric
     */
    public boolean isResponseTimeAware() {
        return responseTimeAware;
    }

    /**
     * @throws IllegalArgumentException if the key's type is none of these
     */
    public static ResourceType valueOf(ResourceKey key) {
        // Exact, case-sensitive match on the whole type name: "Application.Server" gives
        // APPLICATION_SERVER, not SERVER.
        String type = key.getType();
        for (ResourceType t : values()) {
            if (t.typeName.equals(type)) {
                return t;
            }
        }
        // A key whose type is null also ends here, since no type name equals null.
        throw new IllegalArgumentException("Unknown resource type " + type + " of " + key);
    }
}
