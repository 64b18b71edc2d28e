package com.velrerix.insight.intercept.trace;

public class FrameUtil {
    /**
     * Counts ancestors: the root has depth 0 and its direct child 1.
     */
    public static int getDepth(Frame f) {
        int depth = 0;
        f = f.getParent();
        while (f != null) {
            depth++;
            f = f.getParent();
        }
        return depth;
    }

    /**
     * Determine if the ancestor frame is an ancestor of the descendent frame.
      * @param ancestor
     * @param descendent
     * @return true if the ancestor frame is an ancestor of the descendent frame.
     */
    public static boolean frameIsAncestor(Frame ancestor, Frame descendent) {
        // Starts at the parent, so a frame is never its own ancestor. Frames are compared by
        // identity, not equals.
        Frame p = descendent.getParent();
        while (p != null) {
            if (p == ancestor) {
                return true;
            }
            p = p.getParent();
        }

        return false;
    }
}
