package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * A Frame represents one step in the history of a work-unit Trace such as a inbound web request.  They form a tree
 * that should be traversed for analysis and presentation.
 * Frames occur sequentially.  e.g. the range for a frame will end before the range for the next frame begins.
 *
 * Each unit of application history is represented by a frame. Compared to System
 * Monitor, these would be representing block like the following:
 * <pre>
 * #EJBPostBean2  1090 application blah.ejb.action()
 *                  1014 jdbc {executeUpdate}  {prepare done after 73 millis}
 *           )
 * </pre>
 *
 *
 * Frames are built up 'as they happen' during the time they're occurring.
 * The interceptors are responsible for creating these operations and adding
 * them into the frame as they occur on behalf of the executing traced activity.
 *
 */
public interface Frame extends Serializable {
    Comparator<Frame> BY_ID_COMPARATOR = Comparator.comparingLong(f -> f.getId().getId());

    /**
     * @return The time range for this frame.
     */
    TimeRange getRange();

    /**
     * An operation represents the activities that are happening during
     * the time range for a particular frame. It includes information
     * on what a frame represents (JDBC, HTTP, etc), along with 
     * information like networks addresses, arguments/values passed into
     * SQL queries (e.g. the PreparedStatment parameter values), exceptions,
     * return values, and  {@link SourceCodeLocation}.
     *
     * @return The operation for this frame.
     */
    Operation getOperation();

    /**
     * Child frames in the order they occurred. SimpleFrame returns an unmodifiable view, so
     * callers should not try to add children through this list.
     */
    List<Frame> getChildren();

    /**
     * @return true if this is the root frame for a Trace.
     */
    boolean isRoot();

    /**
     * @return the string that uniquely identifies this frame.  Mostly useful for the UI.
     */
    FrameId getId();

     /**
      * Null only for the root frame, as SimpleFrame.isRoot shows. FrameUtil follows this link
      * upward until it finds null to work out depth and ancestry. Parent links must therefore end
      * at a root, never form a cycle, and be set when a frame is built.
      */
     Frame getParent();
}
