package com.velrerix.insight.intercept;

import com.velrerix.insight.intercept.trace.Trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each trace to every registered listener. While none is registered, traces wait in a buffer
 * (the oldest is dropped past {@link #MAX_BUFFERED_TRACES}) for {@link #drainTraceBuffer()}.
 */
public class InterceptDispatcherImpl implements InterceptDispatcher {
    public static final int MAX_BUFFERED_TRACES = 100;

    protected final Logger log = Logger.getLogger(getClass().getName());
    private final List<InterceptListener> listeners = new CopyOnWriteArrayList<InterceptListener>();
    private final Deque<Trace> traceBuffer = new ArrayDeque<Trace>();

    public void register(InterceptListener listener) {
        listeners.add(listener);
    }

    public boolean unregister(InterceptListener listener) {
        return listeners.remove(listener);
    }

    public void dispatchTrace(Trace trace) {
        invokeAllListeners(trace);
    }

    /**
     * A listener that fails is logged and does not keep the trace from the others.
     * @return false if no listener was registered, so that the trace was buffered
     */
    protected boolean invokeAllListeners(Trace trace) {
        if (listeners.isEmpty()) {
            synchronized (traceBuffer) {
                // Caps the buffer at MAX_BUFFERED_TRACES: the 101st trace pushes out the oldest
                // one.
                if (traceBuffer.size() >= MAX_BUFFERED_TRACES) {
                    traceBuffer.removeFirst();
                }
                traceBuffer.addLast(trace);
            }
            return false;
        }
        // The copy-on-write list iterates over a snapshot, so a listener added or removed during
        // dispatch does not affect this trace.
        for (InterceptListener listener : listeners) {
            try {
                listener.handleTraceDispatch(trace);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "invokeAllListeners(" + trace + ") " + listener + " failed: " + e, e);
            }
        }
        return true;
    }

    /**
     * @return the buffered traces, oldest first, which leave the buffer
     */
    public List<Trace> drainTraceBuffer() {
        synchronized (traceBuffer) {
            // Copy and clear under one lock, so a trace added concurrently either is returned or
            // stays buffered.
            List<Trace> traces = new ArrayList<Trace>(traceBuffer);
            traceBuffer.clear();
            return traces;
        }
    }
}
