/*
 * Implements FrameBuilderFinishCallback with a method that ignores the finished root frame and its
 * hints map, so a finished frame stack triggers no further action.
 */
package com.velrerix.insight.intercept.trace;

import java.util.Map;

public class NullFrameBuilderFinishCallback implements FrameBuilderFinishCallback {
    public NullFrameBuilderFinishCallback() {
        super();
    }

    /*
     * @see com.velrerix.insight.intercept.trace.FrameBuilderFinishCallback#frameStackFinished(com.velrerix.insight.intercept.trace.Frame, java.util.Map)
     */
    @Override
    public void frameStackFinished(Frame rootFrame, Map<String, Object> hints) {
        // ignored
    }
}
