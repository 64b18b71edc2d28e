package com.velrerix.insight.intercept.trace;

/**
 * Callbacks for a {@link FrameBuilder} invoked as frames are entered and exited
 */
public interface FrameBuilderCallbacks {
    /**
     * Called after the root frame has been entered
     * @param rootFrame The root frame that was <U>entered</U>
     */
    void afterRootFrameEntered(Frame rootFrame);
    
    /**
     * Called before the root frame is exited
     * @param rootFrame The root frame <U>before</U> exiting it
     */
    void beforeRootFrameExit(Frame rootFrame);
    
    /**
     * Called after a frame other than the root frame has been entered
     * @param opFrame The frame that was <U>entered</U>
     */
    void afterNonRootFrameEntered(Frame opFrame);
    
    /**
     * Called before a frame other than the root frame is exited
     * @param opFrame The frame <U>before</U> exiting it
     */
    void beforeNonRootFrameExit(Frame opFrame);
}
