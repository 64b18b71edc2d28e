package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;

public final class MetricConstants {
    /**
     * The finest granularity in which metrics are collected and kept
     */
    private static final Granularity COLLECTION_GRANULARITY = Granularity.inSeconds(15);

    /**
     * Throws so that even a reflective call cannot make an instance; the class only holds
     * constants.
     */
    private MetricConstants() {
        throw new UnsupportedOperationException("No instance");
    }

    public static Granularity getCollectionGranularity() {
        return COLLECTION_GRANULARITY;
    }
}
