/*
 * Checks that ColorManager.extractColor reads a color header through a lookup function and stores
 * colors on the operation of the current frame. The operation is entered first so that a current
 * frame exists, and dump in the finally block removes it again without dispatching a trace.
 */
package com.velrerix.insight.intercept.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.FrameBuilder;

import java.util.List;

import org.junit.Test;

public class ColorManagerTest {
    @Test
    public void callersOutColorsBecomeTheCurrentOperationsInColors() {
        FrameBuilder builder = InterceptConfiguration.getInstance().getFrameBuilder();
        Operation op = new Operation().type(OperationType.HTTP).label("GET /a");
        builder.enter(op);
        try {
            // The lookup answers only COLOR_KEY; the value splits on commas into src=S;out=X, in=Z
            // and src=T;out=Y, with fields separated by semicolons.
            ColorManager.getInstance().extractColor(key -> ColorManager.COLOR_KEY.equals(key) ? "src=S;out=X,in=Z,src=T;out=Y" : null);
        } finally {
            builder.dump();
        }

        List<Color> colors = ColorManager.valueOf(op);
        // The lone in=Z entry yields no color, and each caller's out id becomes the current
        // color's in id, leaving its out id null.
        assertEquals(2, colors.size());
        assertEquals("S", colors.get(0).getSourceId());
        assertEquals("X", colors.get(0).getInId());
        assertNull(colors.get(0).getOutId());
        assertEquals("T", colors.get(1).getSourceId());
        assertEquals("Y", colors.get(1).getInId());
        // An operation that never had colors gives an empty list, not null.
        assertTrue(ColorManager.valueOf(new Operation()).isEmpty());
    }
}
