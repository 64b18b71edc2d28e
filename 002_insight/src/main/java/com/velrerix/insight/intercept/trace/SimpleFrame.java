/*
 * Frame node holding an id, an operation, a time range and a read-only view of its children. Only
 * the parent link can change after construction, through setParent.
 */
package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Collections;
import java.util.List;

public class SimpleFrame implements Frame {
    private SimpleFrame() {
        this(null, null, null, null, java.util.Collections.<Frame>emptyList());
    }

    private static final long serialVersionUID = -1411614629234309053L;

    private final FrameId id;
    private Frame parent;
    private final Operation operation;
    private final TimeRange range;
    private final List<Frame> children;

    public SimpleFrame(FrameId id, Frame parent, Operation op, TimeRange range, List<Frame> children) {
        this.id = id;
        this.parent = parent;
        this.operation = op;
        this.range = range;
        // unmodifiableList wraps the given list as a view without copying, so changes the caller
        // makes to that list still show through, while getChildren callers cannot add or remove;
        // children must not be null.
        this.children = Collections.unmodifiableList(children);
    }

    public List<Frame> getChildren() {
        return children;
    }

    public Operation getOperation() {
        return operation;
    }

    public TimeRange getRange() {
        return range;
    }

    /**
     * A frame is a root exactly when it has no parent, so setParent(null) turns any frame into a
     * root.
     */
    public boolean isRoot() {
        return (parent == null);
    }

    public FrameId getId() {
        return id;
    }

    public Frame getParent() {
        return parent;
    }

    /**
     * The parent can be set later, unlike the other fields, so a frame can be linked under a
     * parent after both exist; isRoot and FrameUtil.getDepth read this link.
     */
    public void setParent(Frame parent) {
        this.parent = parent;
    }
}
