/*
 * Sends each finished trace straight to the collection transport held by the dispatcher context,
 * and uses the inherited listener dispatch only when that send fails. Before a trace is sent,
 * prepareTraceForTransport fills in the configured server name if the trace has none or has the
 * placeholder. After a successful send, traces waiting in the inherited buffer are flushed through
 * the same transport.
 */
package com.velrerix.insight.intercept;

import com.velrerix.insight.agent.dispatch.DispatchConfiguration;
import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportProvider;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;

import java.util.List;
import java.util.logging.Level;

/**
 * Intercept dispatcher implementation used for sending data all the way to the server.
 *
 */
public class CoreInterceptDispatcherImpl extends InterceptDispatcherImpl {

    /**
     * The transport is fetched from DispatcherContext on every call rather than cached, so each
     * trace uses whatever transport the context holds at that moment.
     */
    CollectionDataTransportProvider provider = new CollectionDataTransportProvider() {

        public CollectionDataTransport getCollectionDataTransport() {
            DispatcherContext context = DispatcherContext.getInstance();
            return context.getCollectionDataTransport();
        }
    };

    /**
     * Called to invoke all interested listeners with the specified trace.
     *
     * @param trace traced method fully filled up contextual information
     */
    @Override
    protected boolean invokeAllListeners(Trace trace) {
        try {
            CollectionDataTransport transport = provider.getCollectionDataTransport();
            transport.sendCollectedData(prepareTraceForTransport(trace));
            // This runs only after the current trace was sent; if that send throws, the buffer is
            // left alone and the trace goes to the superclass instead.
            drainPendingTraces(transport);
            return true;
        } catch (Exception e) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, new StringBuilder().append("invokeAllListeners(").append(trace).append(")") //$NON-NLS-1$ //$NON-NLS-2$
                                                       .append(" failed (").append(e.getClass().getSimpleName()).append(")") //$NON-NLS-1$ //$NON-NLS-2$
                                                       .append(": ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
            }
            // The superclass result becomes the result, so a failed transport send hands the trace
            // to the local listeners.
            return super.invokeAllListeners(trace);
        }
    }

    /**
     * Each buffered trace is sent on its own, and a failure is only logged at FINE before moving
     * on, so one bad trace never stops the rest. This code does not put failed traces back in the
     * buffer. The returned list holds every drained trace, whether or not it was sent.
     */
    List<Trace> drainPendingTraces(CollectionDataTransport transport) {
        List<Trace> pending = drainTraceBuffer();
        if (pending.isEmpty()) {
            return pending;
        }

        for (Trace trace : pending) {
            try {
                transport.sendCollectedData(prepareTraceForTransport(trace));
            } catch (Exception e) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, new StringBuilder().append("drainPendingTraces(").append(trace).append(")") //$NON-NLS-1$ //$NON-NLS-2$
                                                            .append(" failed (").append(e.getClass().getSimpleName()) //$NON-NLS-1$
                                                            .append(")").append(": ").append(e.getMessage()).toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        return pending;
    }

    /**
     * Changes the trace in place and returns the same object. For example, a trace whose server is
     * null or PLACEHOLDER_SERVER leaves carrying DispatchConfiguration's server name, while any
     * other server is kept.
     */
    Trace prepareTraceForTransport(Trace trace) {
        ServerName traceServer = trace.getServer();
        if (traceServer == null || InterceptConfiguration.PLACEHOLDER_SERVER.equals(traceServer)) {
            DispatchConfiguration dispatchConfig = DispatchConfiguration.getInstance();
            ServerName agentName = dispatchConfig.getServerName();
            trace.setServer(agentName);
        }
        return trace;
    }
}
