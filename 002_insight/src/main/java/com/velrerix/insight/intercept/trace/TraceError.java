package com.velrerix.insight.intercept.trace;

import java.io.Serializable;

/**
 * An error found in a trace, e.g. an exception an operation ended with.
 */
public class TraceError implements Serializable {
    /**
     * Private and leaves message null, and nothing in this class calls it.
     */
    private TraceError() {
        this(null);
    }

    private static final long serialVersionUID = 2931264425004519592L;
    private final String message;

    public TraceError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Returns null when the message is null.
        return message;
    }
}
