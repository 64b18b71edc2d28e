package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.util.time.StopWatch;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame built as it happens: {@link #enter(Operation)} and {@link #exit()} time it on the given
 * watch, and children are added while it is open. Until it exits, its range ends where it starts.
 * Its children list is live: removing a frame from it discards that frame.
 */
public class StopWatchFrame implements Frame {
    private static final long serialVersionUID = -4103936716622417917L;
    private final FrameId id;
    private final Frame parent;
    /**
     * A deserialized frame has a null watch, so only its stored range stays usable.
     */
    private final transient StopWatch watch;
    private final List<Frame> children = new ArrayList<Frame>();
    private Operation operation;
    private TimeRange range;

    public StopWatchFrame(FrameId id, Frame parent, StopWatch watch) {
        this.id = id;
        this.parent = parent;
        this.watch = watch;
    }

    public void enter(Operation op) {
        operation = op;
        // Enter and exit mark the same watch, so both ends of the range share one origin.
        long now = watch.mark();
        range = new TimeRange(now, now);
    }

    public void exit() {
        // Calling exit before enter throws NullPointerException, because range is still null.
        range = new TimeRange(range.getStart(), watch.mark());
    }

    public void addChild(Frame child) {
        children.add(child);
    }

    /**
     * Replaces the contents in place, so anyone holding the list sees the new children.
     */
    public void setChildren(List<Frame> frames) {
        children.clear();
        children.addAll(frames);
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

    public void setRange(TimeRange range) {
        this.range = range;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public FrameId getId() {
        return id;
    }

    public Frame getParent() {
        return parent;
    }
}
