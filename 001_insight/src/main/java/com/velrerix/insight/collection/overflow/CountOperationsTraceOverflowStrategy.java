/*
 * Keeps a trace going after it reaches the frame limit by counting the operations entered past
 * that point instead of recording them. Once the limit is hit, doEnter pushes one stopwatch holder
 * per operation onto a stack kept as a builder hint. doExit pops that holder and tallies its count
 * and duration per operation type into a map kept as another hint. When the root frame is exited,
 * createFrame turns the map into one summary frame added as the root's last child. An aborted
 * builder goes to the superclass instead, and enters and exits must nest so each exit pops the
 * holder its own enter pushed.
 */
package com.velrerix.insight.collection.overflow;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.StopWatchFrame;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.time.TimeRange;
import com.velrerix.insight.util.time.TimeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class CountOperationsTraceOverflowStrategy extends AbstractAbortTraceOverflowStrategy {
    /**
     * Shown around the per-type list in the summary operation, stored under the keys before and
     * after.
     */
    private static final String DESCRIPTION_BEFORE = "Insight has exceeded the maximum number of frames per trace. "
            + "The following non-instrumented calls occurred after Insight stopped collecting data:"; //$NON-NLS-1$

    private static final String DESCRIPTION_AFTER  = "To change the maximum number of frames allowed per second, "
            + "edit the insight.max.frames property in the insight.properties file."; //$NON-NLS-1$

    /**
     * Builder hint keys for the per-type counter map and the stack of open stopwatches; once these
     * hints exist, the trace is on the counting path.
     */
    public static final String COUNTER_MAP_HINT = "__counter_map";  //$NON-NLS-1$

    public static final String COUNTER_STACK_HINT = "__counter_stack";  //$NON-NLS-1$

    /**
     * Type given to the summary operation that createFrame builds.
     */
    public static final OperationType TYPE = OperationType.valueOf("overflow_frames");   //$NON-NLS-1$

    /**
     * Keys of each per-type entry inside the summary's overflow_list.
     */
    private static final String OPERATION_TYPE = "operation-type"; //$NON-NLS-1$

    private static final String INVOCATIONS = "total-invocations";

    private static final String DURATION = "total-duration";

    /**
     * The single instance is built on the first getInstance call, and class initialization
     * guarantees it is built only once.
     */
    private static final class LazyFieldHolder {
        private static final OverflowStrategy INSTANCE = new CountOperationsTraceOverflowStrategy();
    }

    public static final OverflowStrategy getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    private CountOperationsTraceOverflowStrategy() {
        super();
    }

    @Override
    protected void handleEnter(FrameBuilder builder, Operation op) {
        if (isAborted(builder)) {
            super.handleEnter(builder, op);
        } else {
            doEnter(builder, op);
        }
    }

    @Override
    public Frame exit(FrameBuilder builder) {
        if (isAborted(builder)) {
            return super.exit(builder);
        } else {
            return doExit(builder);
        }
    }

    /**
     * Returns null until doEnter first takes the counting path and stores the map.
     */
    @SuppressWarnings("unchecked")
    static Map<OperationType, CounterHolder>     getCounterMap(FrameBuilder builder) {
        return builder.getHint(COUNTER_MAP_HINT, Map.class);
    }

    // we can do this unchecked since this is exactly what we set the hint
    @SuppressWarnings("unchecked")
    static LinkedList<StopWatchHolder>  getStopWatchStack(FrameBuilder builder) {
        return builder.getHint(COUNTER_STACK_HINT, LinkedList.class);
    }

    /**
     * Because the condition needs both a missing map and a count under the limit, every operation
     * is counted once the map exists, even if the frame count later drops below the limit.
     */
    private static void doEnter(FrameBuilder builder, Operation op) {
        //check our aggregation map
        Map<OperationType, CounterHolder> counterMap = getCounterMap(builder);
        long totalFrames = builder.getFrameCount();
        // if we aren't taking the data counting path, then pass through the data
        if ((counterMap == null) && (totalFrames < getInsightMaxFrames())) {
            builder.enter(op);
            return;
        }

        // One call per counted enter, paired with subFrameCount in doExit.
        addFrameCount(builder);
        LinkedList<StopWatchHolder> stack = getStopWatchStack(builder);
        // Both hints are created on the first counted operation and reused for the rest of the
        // trace.
        if (counterMap == null) {
            counterMap = new HashMap<OperationType, CounterHolder>();
            builder.setHint(COUNTER_MAP_HINT, counterMap);
        }
        if (stack == null) {
            stack = new LinkedList<StopWatchHolder>();
            builder.setHint(COUNTER_STACK_HINT, stack);
        }

        // A null operation or type is tallied under UNKNOWN, so the enter still leaves a holder
        // for its matching exit to pop.
        OperationType type = null;
        if (op != null) { //shouldn't happen... but just in case
            type = op.getType();
        }
        if (type == null) {
            type = OperationType.UNKNOWN; // since _something_ happened.
        }
        // The newest holder goes at the head and doExit removes from the head, so nested calls are
        // matched last-in first-out.
        stack.addFirst(StopWatchHolder.create(type));
    }

    private static Frame doExit(FrameBuilder builder) {
        Map<OperationType, CounterHolder> counterMap = getCounterMap(builder);
        LinkedList<StopWatchHolder> stack = getStopWatchStack(builder);

        // if there is data waiting to be counted, count it
        if (ListUtil.size(stack) > 0) {
            // A non-empty stack means this exit matches a counted enter, so no frame is popped
            // from the builder and null is returned. The map is non-null here because doEnter
            // creates it together with the stack.
            subFrameCount(builder);
            StopWatchHolder stopWatchHolder = stack.removeFirst();
            OperationType type = stopWatchHolder.getOperationType();
            // tally the counters
            CounterHolder counterHolder = counterMap.get(type);
            // The first exit of each type creates that type's counter.
            if (counterHolder == null) {
                counterHolder = CounterHolder.create();
                counterMap.put(type, counterHolder);
            }
            counterHolder.increment(stopWatchHolder);
            // Only a counted parent is updated; when the stack is now empty, the caller is a real
            // frame in the builder and nothing is reported.
            if (!stack.isEmpty()) {
                StopWatchHolder parent = stack.getFirst();
                parent.updateChildDuration(stopWatchHolder.getTimeRange());
            }
            return null;
        }

        //check to see if we just exited the root
        Frame peek = builder.peekFrame();
        // Checked before builder.exit() so the summary is attached to the root while the root is
        // still open.
        if (peek != null && peek.isRoot()) {
            createFrame(builder, peek);
        }

        return builder.exit();
    }

    /**
     * For the sake of simplicity, we'll create a frame for this new type
     * @param builder
     * @param root
     */
    private static void createFrame(FrameBuilder builder, Frame root) {
        Map<OperationType, CounterHolder> map = getCounterMap(builder);
        // Nothing was counted, so no summary frame is added.
        if (MapUtil.size(map) <= 0) {
            return;
        }
        // Only a StopWatchFrame offers addChild, so other root kinds get no summary.
        if (!(root instanceof StopWatchFrame)) {
            return;
        }

        // The id is one past the current count, e.g. 51 when the count is 50.
        FrameId frameId = FrameId.valueOf(builder.getFrameCount() + 1L);

        Operation op = new Operation().type(TYPE).label("Trace Overflow Data");
        OperationList list = op.createList("overflow_list");

        //now we pull out all the counted data
        for (Map.Entry<OperationType, CounterHolder> entry : map.entrySet()) {
            // Each type becomes one map holding its name, invocation count and total duration
            // converted from nanoseconds to milliseconds, e.g. 3,000,000 ns gives 3 ms. The order
            // follows HashMap iteration.
            OperationType type = entry.getKey();
            CounterHolder holder = entry.getValue();
            long duration = TimeUtil.nanosToMillis(holder.getTotalDuration());
            long count = holder.getCounter();
            OperationMap opMap = list.createMap();
            opMap.put(OPERATION_TYPE, type.getName());
            opMap.put(INVOCATIONS, count);
            opMap.put(DURATION, duration);
        }
        op.put("before", DESCRIPTION_BEFORE);
        op.put("after", DESCRIPTION_AFTER);

        // we want to place this at the end
        List<Frame> rootChildren = root.getChildren();
        // The summary begins where the last child ends, or at the root's start if the root has no
        // children, and spans one unit. For example, a last child ending at 1000 gives the range
        // 1000 to 1001, so the summary sorts last.
        int size = ListUtil.size(rootChildren);
        long start;
        if (size > 0) {
            Frame lastChild = rootChildren.get(size - 1);
            start = lastChild.getRange().getEnd();
        } else {
            start = root.getRange().getStart();
        }

        // fake 1 nano past the last ;)
        SimpleFrame frame = new SimpleFrame(frameId, root, op, new TimeRange(start, start + 1L),
                Collections.emptyList());
        // if the return type were void, we'd be out of luck to propagate this.
        ((StopWatchFrame) root).addChild(frame);
    }
}
