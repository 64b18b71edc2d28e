package com.velrerix.insight.collection.overflow;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;

/**
 * Decides how the operations of a trace become frames of the given builder - in particular once
 * the trace has too many of them.
 */
public abstract class OverflowStrategy {
    protected OverflowStrategy() {
        super();
    }

    /**
     * Each enter must be matched by one exit on the same builder, or the frames of the trace go
     * out of step.
     */
    public void enter(FrameBuilder builder, Operation op) {
        handleEnter(builder, op);
    }

    protected abstract void handleEnter(FrameBuilder builder, Operation op);

    /**
     * @return The frame that was exited - {@code null} if the operation made no frame
     */
    public abstract Frame exit(FrameBuilder builder);
}
