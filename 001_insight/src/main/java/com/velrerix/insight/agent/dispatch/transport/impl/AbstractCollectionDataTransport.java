/*
 * Fans out data received by a transport to a set of registered listeners and reports which
 * listeners threw. Listeners are kept in a sorted set, ordered by the shared instance comparator
 * and guarded by the set's own monitor. handleData copies that set under the lock and then calls
 * invokeListeners outside it. invokeListeners unpacks aggregated data through
 * handleAggregatedData, which passes each contained message back into invokeListeners, so nested
 * aggregates are flattened recursively. A listener that throws is recorded as a listener/exception
 * pair and does not stop delivery to the others.
 */
package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.agent.dispatch.data.AggregatedCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides support for handling data received from/sent over the transport via
 * a set of provides {@link CollectionDataTransportListener}-s.
 */
public abstract class AbstractCollectionDataTransport implements CollectionDataTransport {
    protected final Logger logger=Logger.getLogger(getClass().getName());
    /**
     * Ordering and duplicate detection come from ObjectUtil.OBJECT_INSTANCE_COMPARATOR, so add and
     * remove return true or false by that comparator rather than by equals.
     */
    private final Set<CollectionDataTransportListener>  listeners=
            new TreeSet<CollectionDataTransportListener>(ObjectUtil.OBJECT_INSTANCE_COMPARATOR);

    protected AbstractCollectionDataTransport() {
        super();
    }

    public boolean addCollectionDataTransportListener(CollectionDataTransportListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException("No listener instance");
        }

        synchronized(listeners) {
            // Returns false when the comparator finds the listener already registered, and the set
            // is left unchanged.
            return listeners.add(listener);
        }
    }

    public boolean removeCollectionDataTransportListener(CollectionDataTransportListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException("No listener instance");
        }

        synchronized(listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Returns the snapshot of listeners that received the data, not the failures; the failure
     * collection from invokeListeners is discarded here.
     */
    protected List<CollectionDataTransportListener> handleData(final Serializable data) {
        final List<CollectionDataTransportListener> handlers;
        synchronized(listeners) {
            handlers = listeners.isEmpty() ? Collections.<CollectionDataTransportListener>emptyList() 
                                                //  make a copy to avoid concurrent modifications while invoking the listeners
                                : new ArrayList<CollectionDataTransportListener>(listeners);
        }

        invokeListeners(data, handlers);

        return handlers;
    }

    protected Collection<KeyValPair<CollectionDataTransportListener,Exception>> invokeListeners(
            final Serializable data, Collection<? extends CollectionDataTransportListener> handlers) {
        // Aggregated data is checked before the handler count because handleAggregatedData does
        // its own empty-handler check and logging.
        if (data instanceof AggregatedCollectionData) {
            return handleAggregatedData((AggregatedCollectionData) data, handlers);
        }
        
        if (ListUtil.size(handlers) <= 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("handleData(" + data + ") no listeners");
            }
            return Collections.emptyList();
        }

        Collection<KeyValPair<CollectionDataTransportListener,Exception>> failed=null;
        // Listeners run in the order of the given collection. Only RuntimeException is caught, so
        // an Error propagates and the remaining listeners are skipped.
        for (final CollectionDataTransportListener h : handlers) {
            try {
                h.handleData(this, data);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(h.getClass().getSimpleName() + "#handleData(" + data + ")");
                }
            } catch(RuntimeException e) {
                if (failed == null) {
                    // Allocated lazily on the first failure and sized for the worst case, where
                    // every handler fails.
                    failed = new ArrayList<KeyValPair<CollectionDataTransportListener,Exception>>(handlers.size());
                }

                failed.add(new KeyValPair<CollectionDataTransportListener,Exception>(h, e));

                logger.warning(h.getClass().getSimpleName() + "#handleData(" + data + ")" + " failed ("
                            + e.getClass().getSimpleName() + " on invocation: " + e.getMessage());
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("handleData(" + data + ") invoked " + handlers.size() + " listeners");
        }

        // When nothing failed, the shared empty list is returned, so callers get a non-null
        // collection either way.
        if (ListUtil.size(failed) <= 0) {
            return Collections.emptyList();
        } else {
            return failed;
        }
    }

    protected Collection<KeyValPair<CollectionDataTransportListener,Exception>> handleAggregatedData(
            final AggregatedCollectionData data, Collection<? extends CollectionDataTransportListener> handlers) {
        if (ListUtil.size(handlers) <= 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("handleAggregatedData() no listeners");
            }
            return Collections.emptyList();
        }

        // An aggregate with no messages is logged as a warning and reported as having no failures.
        Collection<? extends Serializable>  messages=data.getMessages();
        if (ListUtil.size(messages) <= 0) {
            logger.warning("handleAggregatedData() no messages");
            return Collections.emptyList();
        }

        Collection<KeyValPair<CollectionDataTransportListener,Exception>>   failed=null;
        for (final Serializable m : messages) {
            // Each message goes back through invokeListeners, so a message that is itself
            // aggregated is unpacked again. Example: 3 messages and 2 listeners, with the second
            // listener throwing on the second message, give 6 calls and one pair in the result.
            Collection<KeyValPair<CollectionDataTransportListener,Exception>> res=invokeListeners(m, handlers);
            if (ListUtil.size(res) <= 0) {
                continue;
            }

            if (failed == null) {
                // Failures are appended in message order to a linked list that is created from the
                // first non-empty result.
                failed = new LinkedList<KeyValPair<CollectionDataTransportListener,Exception>>(res);
            } else {
                failed.addAll(res);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("handleAggregatedData() processed " + messages.size() + " messages");
        }

        if (ListUtil.size(failed) <= 0) {
            return Collections.emptyList();
        } else {
            return failed;
        }
    }
}
