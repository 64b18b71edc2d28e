package com.velrerix.insight.intercept;

import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.AtomicLongTraceIdGenerator;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.ThreadLocalFrameBuilder;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.intercept.trace.TraceIdGenerator;

/**
 * A singleton with a threadLocal FrameBuilder used by all the instrumentation.
 */
public class InterceptConfiguration {

    /**
     * Created once at class load, so the frame builder, dispatcher and trace id generator are
     * shared by every caller in this class loader.
     */
    private static final InterceptConfiguration INSTANCE = new InterceptConfiguration();

    /**
     * The server of the traces made here, until the dispatcher names it.
     */
    public static final ServerName PLACEHOLDER_SERVER = ServerName.valueOf("PLACEHOLDER");

    /**
     * A FrameBuilder backed by thread local storage.
     */
    FrameBuilder threadBuilder;

    /**
     * Will dispatch Traces to all interested listeners.
     */
    InterceptDispatcher dispatcher;
    TraceIdGenerator traceIdGenerator;

    private InterceptConfiguration() {
        threadBuilder = new ThreadLocalFrameBuilder();
        dispatcher = (InterceptDispatcher) newAgentCoreInstance("CoreInterceptDispatcherImpl", new InterceptDispatcherImpl());
        traceIdGenerator = (TraceIdGenerator) newAgentCoreInstance("CoreInterceptDispatcherTraceIdGenerator", new AtomicLongTraceIdGenerator());
    }

    /**
     * @return the agent core's class of this package that sends to the dashboard, when the agent
     * core is present, else the local default
     */
    private static Object newAgentCoreInstance(String simpleName, Object localDefault) {
        try {
            return Class.forName(InterceptConfiguration.class.getPackage().getName() + "." + simpleName)
                        .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return localDefault;
        }
    }

    public static InterceptConfiguration getInstance() {
        return INSTANCE;
    }

    public FrameBuilder getFrameBuilder() {
        return threadBuilder;
    }

    public InterceptDispatcher getDispatcher() {
        return dispatcher;
    }

    public TraceIdGenerator getTraceIdGenerator() {
        return traceIdGenerator;
    }

    public TraceId generateNextTraceId() {
        return traceIdGenerator.generateNextId();
    }

    /**
     * Drops the trace this thread is building, if any: it will not be dispatched.
     */
    public void abortTrace() {
        if (threadBuilder.peekFrame() != null) {
            threadBuilder.setHint(ThreadLocalFrameBuilder.ABORT_TRACE_HINT, Boolean.TRUE);
        }
    }

    /**
     * @return true in the developer edition, whose dashboard runs in the JVM it traces: the system
     * property "insight.devedition" is "true"
     */
    public boolean isDevEdition() {
        return Boolean.getBoolean("insight.devedition");
    }

    /**
     * Takes the next sequential id before dispatching and returns the same Trace, so the caller
     * sees the id that listeners received.
     */
    public Trace dispatchTrace(String appName, Frame rootFrame) {
        Trace t = Trace.newInstance(appName, traceIdGenerator.generateNextId(), rootFrame);
        dispatchTrace(t);
        return t;
    }

    public void dispatchTrace(Trace t) {
        dispatcher.dispatchTrace(t);
    }
}
