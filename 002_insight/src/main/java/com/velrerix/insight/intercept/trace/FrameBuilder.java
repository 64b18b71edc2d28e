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

    /**
     * Removes an exited frame from the trace being built.
     */
    void discard(Frame frame);

    /**
     * Drops the trace being built, with its hints: nothing is dispatched.
     */
    void dump();

    /**
     * @return the operation of the innermost open frame - null if none
     */
    Operation peek();

    /**
     * @return the innermost open frame - null if none
     */
    Frame peekFrame();

    /**
     * Hints are values kept with the trace being built (e.g. its "applicationName" and "traceId")
     * until its root exits. A null value removes the hint.
     */
    void setHint(String hint, Object value);

    /**
     * Sets the hint only if no frame is open but the root: i.e. for the root that is about to be or
     * was just entered.
     */
    void setHintIfRoot(String hint, Object value);

    Object getHint(String hint);

    /**
     * @throws ClassCastException if the hint is not of the given type
     */
    <T> T getHint(String hint, Class<T> type);

    boolean isFrameInTrace(Frame frame);

    boolean isCurrentRootFrame(Frame frame);

    /**
     * @return how many frames the trace being built has entered (discarded ones included)
     */
    long getFrameCount();
}
