/*
 * Follows operations from the shared FrameBuilder through the dispatcher to InterceptListeners:
 * entering and exiting operations should hand one Trace to every registered listener once the root
 * frame exits. The configuration, its builder and its dispatcher come from
 * InterceptConfiguration.getInstance(), so register and unregister bracket each test, and dump
 * discards any frames a test left open so the next test starts with an empty builder. The last
 * test builds its own dispatcher to check buffering with no listeners and isolation between
 * listeners.
 */
package com.velrerix.insight.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InterceptDispatchTest {
    private final InterceptConfiguration config = InterceptConfiguration.getInstance();
    private final FrameBuilder builder = config.getFrameBuilder();
    private final List<Trace> traces = new ArrayList<Trace>();
    /**
     * The shared listener only collects what it receives, so each test reads dispatched traces
     * back from this list.
     */
    private final InterceptListener listener = traces::add;

    @Before
    public void register() {
        config.getDispatcher().register(listener);
    }

    @After
    public void unregister() {
        config.getDispatcher().unregister(listener);
        builder.dump();
    }

    @Test
    public void nestedOperationsBecomeOneTraceForEveryListener() {
        List<Trace> others = new ArrayList<Trace>();
        InterceptListener other = others::add;
        config.getDispatcher().register(other);
        Operation request = new Operation().label("GET /owners"), query = new Operation().label("query");
        builder.setHintIfRoot("applicationName", ApplicationName.valueOf("localhost", "petclinic"));
        builder.enter(request);
        builder.enter(query);
        // Nothing is dispatched while any frame is still open; the trace appears only when the
        // root frame exits.
        assertTrue(traces.isEmpty());
        Frame queryFrame = builder.exit();
        Frame root = builder.exit();

        assertEquals(1, traces.size());
        Trace trace = traces.get(0);
        assertEquals(Arrays.asList(trace), others);
        assertSame(root, trace.getRootFrame());
        assertSame(request, root.getOperation());
        assertEquals(Arrays.asList(queryFrame), root.getChildren());
        assertEquals("localhost|petclinic", trace.getAppName().getName());
        // Listeners see the placeholder server name that Trace.newInstance sets, not a resolved
        // one.
        assertEquals(InterceptConfiguration.PLACEHOLDER_SERVER, trace.getServer());
        assertEquals("GET /owners", trace.getLabel());
        config.getDispatcher().unregister(other);
    }

    @Test
    public void hintedIdNamesTheTraceAndAbortedOrDumpedTracesAreDropped() {
        builder.enter(new Operation());
        // The hint is set after entering, but the open frame is still the root, so it names the
        // trace; with no application hint the name falls back to UNKOWN_APPLICATION.
        builder.setHintIfRoot("traceId", TraceId.valueOf("t-1"));
        builder.exit();
        assertEquals(TraceId.valueOf("t-1"), traces.get(0).getId());
        assertEquals(ApplicationName.UNKOWN_APPLICATION, traces.get(0).getAppName());

        config.abortTrace();    // no trace in progress: the next one is kept
        builder.enter(new Operation());
        // Aborting while a trace is in progress drops it at exit, and dumping discards the open
        // frames so exit returns null; only the first and last traces reach the listener, hence
        // two.
        config.abortTrace();
        builder.exit();
        builder.enter(new Operation());
        builder.dump();
        assertNull(builder.exit());
        builder.enter(new Operation());
        builder.exit();
        assertEquals(2, traces.size());
    }

    @Test
    public void withoutListenersTracesWaitForDrainingAndAFailingListenerStopsNoOther() {
        InterceptDispatcherImpl dispatcher = new InterceptDispatcherImpl();
        // Offers one more trace than the buffer holds, ids 0 through MAX_BUFFERED_TRACES, and each
        // offer returns false because no listener took it; the buffer drops the oldest, so the
        // drained list starts at id 1.
        for (int i = 0; i <= InterceptDispatcherImpl.MAX_BUFFERED_TRACES; i++) {
            assertFalse(dispatcher.invokeAllListeners(trace(String.valueOf(i))));
        }
        List<Trace> drained = dispatcher.drainTraceBuffer();
        assertEquals(InterceptDispatcherImpl.MAX_BUFFERED_TRACES, drained.size());
        assertEquals(TraceId.valueOf("1"), drained.get(0).getId());
        // Draining empties the buffer, so a second drain finds nothing.
        assertTrue(dispatcher.drainTraceBuffer().isEmpty());

        // The throwing listener is registered first, yet the second still gets the trace, the call
        // returns true and nothing goes to the buffer.
        dispatcher.register(t -> { throw new IllegalStateException("failed"); });
        dispatcher.register(listener);
        assertTrue(dispatcher.invokeAllListeners(trace("x")));
        assertEquals(1, traces.size());
        assertTrue(dispatcher.drainTraceBuffer().isEmpty());
    }

    private static Trace trace(String id) {
        // A null root frame is enough here because newInstance passes it only to
        // resolveEndpointValue, which returns null without reading it.
        return Trace.newInstance("app", TraceId.valueOf(id), null);
    }
}
