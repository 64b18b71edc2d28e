/*
 * Implements every FrameBuilderCallbacks hook as an empty method, so a FrameBuilder can be handed
 * a callbacks object that does nothing on root or non-root frame entry and exit. Each method
 * ignores its frame argument, keeps no state and returns at once, so the hooks may be called in
 * any order and any number of times.
 */
package com.velrerix.insight.intercept.trace;

public class NullFrameBuilderCallbacks implements FrameBuilderCallbacks {
    public NullFrameBuilderCallbacks() {
        super();
    }

    /*
     * @see com.velrerix.insight.intercept.trace.FrameBuilderCallbacks#afterNonRootFrameEntered(com.velrerix.insight.intercept.trace.Frame)
     */
    @Override
    public void afterNonRootFrameEntered(Frame opFrame) {
        // ignored
    }

    /*
     * @see com.velrerix.insight.intercept.trace.FrameBuilderCallbacks#beforeNonRootFrameExit(com.velrerix.insight.intercept.trace.Frame)
     */
    @Override
    public void beforeNonRootFrameExit(Frame opFrame) {
        // ignored
    }

    /*
     * @see com.velrerix.insight.intercept.trace.FrameBuilderCallbacks#afterRootFrameEntered(com.velrerix.insight.intercept.trace.Frame)
     */
    @Override
    public void afterRootFrameEntered(Frame rootFrame) {
        // ignored
    }

    /*
     * @see com.velrerix.insight.intercept.trace.FrameBuilderCallbacks#beforeRootFrameExit(com.velrerix.insight.intercept.trace.Frame)
     */
    @Override
    public void beforeRootFrameExit(Frame rootFrame) {
        // ignored
    }
}
