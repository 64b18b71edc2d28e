package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;

public abstract class AbstractCollapsingFrameHelper implements CollapsingFrameHelper {
    /**
     * The property in which the collapsing frame builder (001's CollapsingFrameBuilder) records the
     * type of the operations it collapsed into a frame.
     */
    public static final String COLLAPSED_OPERATION_TYPE_KEY = "collapsed-operation-type";

    /**
     * @return true if the frame already stands for collapsed operations of the current frame's type
     */
    protected boolean isFrameCollapsed(Frame collapsedFrame, Frame currentFrame) {
        // An operation without a type never matches, so it never counts as collapsed.
        OperationType type = currentFrame.getOperation().getType();
        // The type is compared by its name, which is stored as a plain string property.
        return (type != null) && type.getName().equals(collapsedFrame.getOperation().get(COLLAPSED_OPERATION_TYPE_KEY));
    }
}
