/*
 * Keeps one stack-based builder per thread, created on first use, so frames entered on one thread
 * nest only under that thread's open frames. Every public method forwards to the calling thread's
 * builder, and clearMyThreadBuilder with setMyThreadBuilder lets a caller park that builder and
 * put it back later. Inside a builder, enter pushes a numbered frame linked to its parent, exit
 * pops it, and the pop that empties the stack hands the tree to dispatch, which then resets the
 * stack, hints and count.
 */
package com.velrerix.insight.intercept.trace;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointPopulator;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.util.time.StopWatch;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds each thread's trace on a frame builder of that thread. When the root frame exits, its
 * tree becomes a {@link Trace} that {@link InterceptConfiguration} dispatches, named by the
 * "applicationName" and "traceId" hints (else the unknown application and a new id), with the
 * source of its {@link EndPointPopulator} hint; a trace given the {@link #ABORT_TRACE_HINT} is
 * dropped instead.
 */
public class ThreadLocalFrameBuilder implements FrameBuilder {
    public static final String ABORT_TRACE_HINT = "abort-trace";

    /**
     * withInitial runs again after remove, so a thread whose builder was cleared gets an empty one
     * on its next call.
     */
    private final ThreadLocal<FrameBuilder> builders = ThreadLocal.withInitial(StackFrameBuilder::new);

    /**
     * Detaches this thread's builder, so that the thread starts a new trace, e.g. for a request
     * dispatched to another application.
     * @return the detached builder, for {@link #setMyThreadBuilder(FrameBuilder)}
     */
    public FrameBuilder clearMyThreadBuilder() {
        FrameBuilder builder = builders.get();
        // The returned builder keeps its open frames and hints; only this thread's link to it is
        // dropped.
        builders.remove();
        return builder;
    }

    public void setMyThreadBuilder(FrameBuilder builder) {
        builders.set(builder);
    }

    public void enter(Operation operation) {
        builders.get().enter(operation);
    }

    public Frame exit() {
        return builders.get().exit();
    }

    public void discard(Frame frame) {
        builders.get().discard(frame);
    }

    public void dump() {
        builders.get().dump();
    }

    public Operation peek() {
        return builders.get().peek();
    }

    public Frame peekFrame() {
        return builders.get().peekFrame();
    }

    public void setHint(String hint, Object value) {
        builders.get().setHint(hint, value);
    }

    public void setHintIfRoot(String hint, Object value) {
        builders.get().setHintIfRoot(hint, value);
    }

    public Object getHint(String hint) {
        return builders.get().getHint(hint);
    }

    public <T> T getHint(String hint, Class<T> type) {
        return builders.get().getHint(hint, type);
    }

    public boolean isFrameInTrace(Frame frame) {
        return builders.get().isFrameInTrace(frame);
    }

    public boolean isCurrentRootFrame(Frame frame) {
        return builders.get().isCurrentRootFrame(frame);
    }

    public long getFrameCount() {
        return builders.get().getFrameCount();
    }

    /**
     * The frames open on one thread, innermost first. All frames of a trace are timed on one
     * watch, started at the root on the wall clock.
     */
    private static final class StackFrameBuilder implements FrameBuilder {
        private final Deque<StopWatchFrame> stack = new ArrayDeque<StopWatchFrame>();
        private final Map<String, Object> hints = new HashMap<String, Object>();
        private StopWatch watch;
        private long frameCount;

        public void enter(Operation operation) {
            StopWatchFrame parent = stack.peek();
            if (parent == null) {
                // Only the root starts a watch; every later frame of the trace takes this one
                // through the field, so all their times share the root's wall-clock start in
                // nanoseconds.
                watch = new StopWatch();
                watch.start(TimeUtil.millisToNanos(System.currentTimeMillis()));
            }
            // Pre-increment numbers the root 1 and each further frame one more, e.g. root 1, its
            // first child 2, that child's child 3.
            StopWatchFrame frame = new StopWatchFrame(FrameId.valueOf(++frameCount), parent, watch);
            if (parent != null) {
                // The child joins its parent's list on entry, while still open, which is what lets
                // discard remove it before it exits.
                parent.addChild(frame);
            }
            frame.enter(operation);
            stack.push(frame);
        }

        public Frame exit() {
            StopWatchFrame frame = stack.poll();
            if (frame == null) {
                return null;
            }
            frame.exit();
            // Only the root's exit empties the stack, so only it ends the trace.
            if (stack.isEmpty()) {
                dispatch(frame);
            }
            return frame;
        }

        private void dispatch(Frame root) {
            // Hints are read before dump because dump clears them.
            ApplicationName app = getHint("applicationName", ApplicationName.class);
            TraceId id = getHint("traceId", TraceId.class);
            EndPointPopulator populator = getHint(EndPointPopulator.HINT_NAME, EndPointPopulator.class);
            boolean aborted = hints.containsKey(ABORT_TRACE_HINT);
            dump();
            if (!aborted) {
                InterceptConfiguration config = InterceptConfiguration.getInstance();
                Trace trace = Trace.newInstance((app == null) ? ApplicationName.UNKOWN_APPLICATION : app,
                        (id == null) ? config.generateNextTraceId() : id, root);
                if (populator != null) {
                    trace.setTraceSource(populator.getTraceSource());
                }
                config.dispatchTrace(trace);
            }
        }

        public void discard(Frame frame) {
            // Removes the frame from its parent's live child list, so the dispatched tree no
            // longer holds it.
            frame.getParent().getChildren().remove(frame);
        }

        public void dump() {
            stack.clear();
            hints.clear();
            // Resetting the count makes the next trace number its frames from 1 again.
            frameCount = 0L;
        }

        public Operation peek() {
            return stack.isEmpty() ? null : stack.peek().getOperation();
        }

        public Frame peekFrame() {
            return stack.peek();
        }

        public void setHint(String hint, Object value) {
            // A null value removes the hint, so getHint cannot tell a null from an unset hint.
            if (value == null) {
                hints.remove(hint);
            } else {
                hints.put(hint, value);
            }
        }

        public void setHintIfRoot(String hint, Object value) {
            // True with nothing open or only the root open; e.g. with the root and one child open
            // the size is 2 and the hint is ignored.
            if (stack.size() <= 1) {
                setHint(hint, value);
            }
        }

        public Object getHint(String hint) {
            return hints.get(hint);
        }

        public <T> T getHint(String hint, Class<T> type) {
            // cast lets null through but throws ClassCastException when the hint holds another
            // type.
            return type.cast(hints.get(hint));
        }

        public boolean isFrameInTrace(Frame frame) {
            // push adds at the head, so the last element is the oldest open frame, the root.
            Frame root = stack.peekLast();
            return (root != null) && ((frame == root) || FrameUtil.frameIsAncestor(root, frame));
        }

        public boolean isCurrentRootFrame(Frame frame) {
            return (frame != null) && (frame == stack.peekLast());
        }

        public long getFrameCount() {
            return frameCount;
        }
    }
}
