/*
 * Drives an OperationCollector by hand and inspects the trace that reaches
 * AgentTestSupport.RECEIVED: past the frame limit, operations are counted in a summary frame, and
 * many alike siblings collapse into one frame. RECEIVED is cleared before each test, so the first
 * trace received is that test's, and the frame limit property is cleared after each.
 */
package com.velrerix.insight.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velrerix.insight.AgentTestSupport;
import com.velrerix.insight.collection.overflow.AbstractAbortTraceOverflowStrategy;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.collapse.CollapsingFrameBuilder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TraceShapingTest {
    @BeforeClass
    public static void startAgent() {
        AgentTestSupport.init();
    }

    private static final OperationType JDBC = OperationType.valueOf("JDBC"), TX = OperationType.valueOf("TRANSACTION");
    private final OperationCollector collector = new OperationCollector();

    @Before
    public void forgetEarlierTraces() {
        AgentTestSupport.RECEIVED.clear();
    }

    @After
    public void clearFrameLimit() {
        System.clearProperty(AbstractAbortTraceOverflowStrategy.MAX_FRAMES_PROP);
    }

    @Test
    public void operationsPastTheFrameLimitAreCountedInASummaryFrame() {
        // Nine frames against a limit of 3: the HTTP root plus four TX frames, each wrapping one
        // JDBC frame.
        System.setProperty(AbstractAbortTraceOverflowStrategy.MAX_FRAMES_PROP, "3");
        collector.enter(new Operation().type(OperationType.HTTP));
        for (int index = 0; index < 4; index++) {
            collector.enter(new Operation().type(TX).label("tx" + index));
            collector.enter(new Operation().type(JDBC).label("q" + index));
            collector.exitNormal();
            collector.exitNormal();
        }
        collector.exitNormal();

        List<Frame> children = AgentTestSupport.received(Trace.class).get(0).getRootFrame().getChildren();
        // Only the root, tx0 and q0 fit in 3 frames, so the root keeps tx0 with its q0 and gains
        // the summary frame.
        assertEquals(2, children.size());
        assertEquals(1, children.get(0).getChildren().size());
        Operation summary = children.get(1).getOperation();
        assertEquals("overflow_frames", summary.getType().getName());
        OperationList counts = summary.get("overflow_list", OperationList.class);
        assertEquals(2, counts.size());
        // tx1 to tx3 and q1 to q3 are summarized, one entry per type, each counting 3 invocations.
        for (int index = 0; index < counts.size(); index++) {
            OperationMap count = (OperationMap) counts.get(index);
            assertEquals("invocations of " + count.get("operation-type"), 3L, count.get("total-invocations"));
        }
    }

    @Test
    public void repeatedSiblingsPastTheThresholdCollapseIntoOneFrame() {
        // Every JDBC sibling gets this same source location as well as the same type.
        SourceCodeLocation here = new SourceCodeLocation("OwnerDao", "find", 42);
        collector.enter(new Operation().type(OperationType.HTTP));
        // This TX frame comes before the repeats and stays its own child, so the root ends with
        // two children.
        collector.enter(new Operation().type(TX));
        collector.exitNormal();
        for (int index = 0; index < CollapsingFrameBuilder.DEFAULT_COLLAPSE_THRESHOLD + 3; index++) {
            collector.enter(new Operation().type(JDBC).sourceCodeLocation(here));
            collector.exitNormal();
        }
        collector.exitNormal();

        List<Frame> children = AgentTestSupport.received(Trace.class).get(0).getRootFrame().getChildren();
        assertEquals(2, children.size());
        Operation collapsed = children.get(1).getOperation();
        assertSame(CollapsingFrameBuilder.COLLAPSED_OPERATION_TYPE, collapsed.getType());
        assertEquals("JDBC", collapsed.get(CollapsingFrameBuilder.COLLAPSED_OPERATION_TYPE_KEY));
        // The count is the threshold plus 3, as a long, matching the number of JDBC frames
        // entered.
        assertEquals(CollapsingFrameBuilder.DEFAULT_COLLAPSE_THRESHOLD + 3L, collapsed.get(CollapsingFrameBuilder.COLLAPSED_INVOCATIONS_COUNT));
    }
}
