package com.velrerix.insight.collection;

import com.velrerix.insight.collection.overflow.OverflowStrategyHolder;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.operation.BasicOperation;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.collapse.CollapsingFrameBuilder;

/**
 * Where the collection aspects hand their operations: each enters a frame of the current thread's
 * trace and exits it when done. The frames go through the overflow strategy (the frame limit of a
 * trace) and the collapsing of repeated sibling frames.
 */
public class OperationCollector {
    private final FrameBuilder builder = CollapsingFrameBuilder.withFrameBuilder(InterceptConfiguration.getInstance().getFrameBuilder());

    public OperationCollector() {
        super();
    }

    public void enter(Operation op) {
        // The strategy is looked up on every call, not kept by the collector.
        OverflowStrategyHolder.getOverflowStrategy().enter(builder, op);
    }

    public void exitNormal() {
        OverflowStrategyHolder.getOverflowStrategy().exit(builder);
    }

    /**
     * @param returnValue What the operation returned - kept by a {@link BasicOperation}
     */
    public void exitNormal(Object returnValue) {
        // Peeked before the exit, while the operation is still the open frame.
        Operation op = builder.peek();
        if (op instanceof BasicOperation) {
            ((BasicOperation) op).setReturnValue(returnValue);
        }
        // Exits only after the return value is set, so the frame closes with it in place.
        exitNormal();
    }

    /**
     * @param error What the operation threw - kept by a {@link BasicOperation}
     */
    public void exitAbnormal(Throwable error) {
        Operation op = builder.peek();
        if (op instanceof BasicOperation) {
            ((BasicOperation) op).setException(error);
        }
        // The same exit as exitNormal(); only the exception differs.
        OverflowStrategyHolder.getOverflowStrategy().exit(builder);
    }
}
