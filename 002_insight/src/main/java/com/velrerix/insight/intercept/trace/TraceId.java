package com.velrerix.insight.intercept.trace;

import java.io.Serializable;

/**
 * Identifies a trace by a string that is unique across the agents that report to one dashboard.
 */
public class TraceId implements Serializable {
    private static final long serialVersionUID = -4964440883049406150L;
    private final String id;

    private TraceId(String id) {
        this.id = id;
    }

    public static TraceId valueOf(String id) {
        return new TraceId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The string must not be null, because equals and hashCode dereference it.
        return (o instanceof TraceId) && id.equals(((TraceId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Prints the bare string, so valueOf(toString()) gives back an equal id.
        return id;
    }
}
