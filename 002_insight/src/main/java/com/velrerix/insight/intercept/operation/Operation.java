package com.velrerix.insight.intercept.operation;

import java.io.Serializable;

/**
 * Operations travel inside Serializable Frames, so implementations must keep their non-transient
 * fields serializable.
 */
public interface Operation extends Serializable {
    /**
     * @return a human readable short familiar description of this operation suitable for rendering to the user.
     */
    String getLabel();

    /**
     * Get the type of this operation. Useful for clustering similar operations together.
     * @return the operation type.
     */
    OperationType getType();
}
