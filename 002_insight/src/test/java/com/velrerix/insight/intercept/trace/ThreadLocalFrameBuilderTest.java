/*
 * Exercises the per-thread frame builder, which turns nested enter and exit calls into a tree of
 * frames. Frames get ids in entry order, and each one becomes a child of the frame open when it
 * entered. Exiting the root returns the finished tree and empties the builder. Hints set during a
 * trace last until the root exits, and a thread's builder can be detached and later put back.
 */
package com.velrerix.insight.intercept.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.operation.Operation;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ThreadLocalFrameBuilderTest {
    private final ThreadLocalFrameBuilder builder = new ThreadLocalFrameBuilder();

    @After
    public void dump() {
        builder.dump();
    }

    @Test
    public void framesNestInEntryOrderAndExitInnermostFirst() {
        Operation a = new Operation(), b = new Operation(), c = new Operation();
        builder.enter(a);
        builder.enter(b);
        assertSame(b, builder.peek());
        // exit returns the frame it closes; b's frame now belongs to a's frame.
        Frame fb = builder.exit();
        builder.enter(c);
        Frame fc = builder.exit();
        // Once both children have exited, only a's frame is open, so it is both the peeked frame
        // and the current root.
        Frame root = builder.peekFrame();
        assertTrue(builder.isCurrentRootFrame(root));
        // The count includes closed frames: a, b and c make 3.
        assertEquals(3L, builder.getFrameCount());
        assertSame(root, builder.exit());

        assertTrue(root.isRoot());
        assertSame(a, root.getOperation());
        assertEquals(Arrays.asList(fb, fc), root.getChildren());
        assertSame(root, fc.getParent());
        // Ids run 1, 2, 3 in the order the frames were entered, whatever their depth.
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(root.getId().getId(), fb.getId().getId(), fc.getId().getId()));
        // The time ranges nest: each child falls inside the root, and the second child starts
        // after the first ends.
        assertTrue(root.getRange().getStart() <= fb.getRange().getStart());
        assertTrue(fb.getRange().getEnd() <= fc.getRange().getStart());
        assertTrue(fc.getRange().getEnd() <= root.getRange().getEnd());
        assertEquals(0L, builder.getFrameCount());
        assertNull(builder.peekFrame());
    }

    @Test
    public void hintsLiveUntilTheRootExitsAndRootHintsOnlyAtTheRoot() {
        builder.setHintIfRoot("a", "before root");
        builder.enter(new Operation());
        builder.setHintIfRoot("b", 1);
        builder.enter(new Operation());
        // Inside a nested frame setHintIfRoot is ignored, so "a" keeps "before root".
        builder.setHintIfRoot("a", "nested");
        builder.setHint("c", "nested");
        assertEquals("before root", builder.getHint("a", String.class));
        assertEquals(1, builder.getHint("b"));
        // Setting a hint to null makes it read back as null.
        builder.setHint("b", null);
        assertNull(builder.getHint("b"));
        builder.exit();
        // A hint outlives the nested frame that set it.
        assertEquals("nested", builder.getHint("c"));
        builder.exit();
        // Exiting the root clears every hint, even one set before the root was entered.
        assertNull(builder.getHint("a"));
        assertNull(builder.getHint("c"));
    }

    @Test
    public void discardedFramesLeaveTheTreeButKeepTheirCount() {
        builder.enter(new Operation());
        Frame root = builder.peekFrame();
        builder.enter(new Operation());
        Frame child = builder.exit();
        builder.enter(new Operation());
        Frame open = builder.peekFrame();
        assertTrue(builder.isFrameInTrace(child));
        assertTrue(builder.isFrameInTrace(open));
        assertFalse(builder.isCurrentRootFrame(open));
        // Discarding drops child from the root's children, but the frame count stays at 3.
        builder.discard(child);
        assertEquals(Arrays.asList(open), root.getChildren());
        assertEquals(3L, builder.getFrameCount());

        // Once the builder is detached, the thread looks empty: child is no longer in a trace and
        // the count is 0.
        FrameBuilder detached = builder.clearMyThreadBuilder();
        assertFalse(builder.isFrameInTrace(child));
        assertEquals(0L, builder.getFrameCount());
        // Putting the detached builder back restores the open frame.
        builder.setMyThreadBuilder(detached);
        assertSame(open, builder.peekFrame());
    }
}
