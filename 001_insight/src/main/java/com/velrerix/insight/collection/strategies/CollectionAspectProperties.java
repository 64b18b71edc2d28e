package com.velrerix.insight.collection.strategies;

/**
 * What a collection aspect tells about itself to the collection strategies.
 */
public interface CollectionAspectProperties {
    /**
     * @deprecated Same as {@link #isMetricsGenerator()}
     */
    @Deprecated
    boolean isEndPoint();

    /**
     * @return {@code true} if the operations the aspect collects make metrics
     */
    boolean isMetricsGenerator();

    /**
     * @return The name of the plugin the aspect belongs to
     */
    String getPluginName();
}
