package com.velrerix.insight.trace.tag;

import com.velrerix.insight.metric.MetricKey;

import java.io.Serializable;

/**
 * A tag given to a trace (e.g. "satisfied"); each tag counts its traces in a counter metric named
 * after it.
 */
public class TraceTag implements Serializable {
    private static final long serialVersionUID = -6395046214584127563L;
    private final String tag;

    private TraceTag() {
        this(null);
    }
    private TraceTag(String tagValue) {
        tag = tagValue;
    }

    public static TraceTag valueOf(String tagValue) {
        return new TraceTag(tagValue);
    }

    public String getTag() {
        return tag;
    }

    /**
     * The counter metric for this tag: tag "satisfied" gives the key "satisfied:type=counter".
     */
    public MetricKey getMetricKey() {
        return MetricKey.valueOf(tag + ":type=counter");
    }

    /**
     * Tags are equal when their strings are, and hashCode uses the same string, so the two agree.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TraceTag) && tag.equals(((TraceTag) obj).tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag;
    }
}
