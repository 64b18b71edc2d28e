/*
 * Immutable holder of an endpoint flag and a plugin name. The same flag answers both the
 * deprecated isEndPoint and isMetricsGenerator. toString prints the plugin name followed by the
 * flag, e.g. web[endpoint=true].
 */
package com.velrerix.insight.collection.strategies;

public class BasicCollectionAspectProperties implements CollectionAspectProperties {
    private final boolean endpoint;
    private final String plugin;

    public BasicCollectionAspectProperties(boolean endpointValue, String pluginName) {
        endpoint = endpointValue;
        plugin = pluginName;
    }

    @Override
    @Deprecated
    public boolean isEndPoint() {
        return endpoint;
    }

    @Override
    public boolean isMetricsGenerator() {
        return endpoint;
    }

    @Override
    public String getPluginName() {
        return plugin;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(getPluginName())
                .append("[endpoint=").append(isMetricsGenerator()).append("]")
                .toString();
    }
}
