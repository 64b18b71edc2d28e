package com.velrerix.insight.intercept.trace;

import java.util.Map;

/**
 * Invoked by a {@link FrameBuilder} when a frame stack is finished
 */
public interface FrameBuilderFinishCallback {
    /**
     * Called when the frame stack is finished
     * @param rootFrame The root frame of the finished stack
     * @param hints A map of hints
     */
    void frameStackFinished(Frame rootFrame, Map<String,Object> hints);
}
