package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.operation.Operation;

/**
 * A FrameBuilder lets other modules participate in the building of Frames in a particular
 * unit-of-work.
 *
 * Usage:
 * <pre></code>
 *     frameBuilder.enter(operation);
 *     execute operation.
 *     frameBuilder.exit()
 * <code></pre>
 * The above will produce 2 frames in a frame tree.  One for 'this method call completed' and another
 * for 'this method called a method which completed'.
 *
 * Is used for building up a request trace to be used for precise diagnostics, not the creation of
 * statistical metrics.  This is important because we want to preserve ordering and sequence even if
 * the underlying body of code does not.  Traditional stats collectors don't care if they loose a few
 * samples -- this one does.
 */
public interface FrameBuilder {
    /**
     * Enters a new operation into the trace.
     * @param operation the thing to record.
     */
    void enter(Operation operation);

    /**
     * Indicates the last 'entered' operation has completed.
     * @return the frame representing what happened while executing operation.
     */
    Frame exit();
}
