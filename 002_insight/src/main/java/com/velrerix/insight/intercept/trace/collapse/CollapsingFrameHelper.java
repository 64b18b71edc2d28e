package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.trace.Frame;

/**
 * Decides for one kind of operation whether a frame repeats the one before it.
 */
public interface CollapsingFrameHelper {
    /**
     * @param currentFrame a frame that just exited, already among its parent's children
     * @return true if it repeats its previous sibling and may be collapsed with it
     */
    boolean shouldCollapse(Frame currentFrame);
}
