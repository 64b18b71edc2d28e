package com.velrerix.insight.intercept.trace;

import java.io.Serializable;

/**
 * Identifies a frame within its trace; a frame builder numbers the frames of a trace from 1 as they are entered.
 */
public class FrameId implements Serializable {
    private static final long serialVersionUID = 2102468711069640318L;
    private final long id;

    public FrameId(long id) {
        this.id = id;
    }

    public static FrameId valueOf(long id) {
        return new FrameId(id);
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Equal numbers mean the same frame only within one trace, since every trace numbers its
        // frames from 1 again.
        return (o instanceof FrameId) && (id == ((FrameId) o).id);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
