/*
 * Keeps one process-wide registry of data processors and acts as a transport listener. Each
 * received CollectionData is handed to every registered processor whose canProcess accepts it.
 * Processors live in a sorted set ordered by the shared instance comparator. All access goes
 * through that set's monitor, and getProcessors hands out copies. A processor that throws is
 * logged and does not stop the others.
 */
package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.agent.dispatch.data.CollectionData;
import com.velrerix.insight.agent.dispatch.data.CollectionDataProcessor;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks and invokes the registered {@link CollectionDataProcessor}-s
 */
public final class CollectionDataProcessorsRegistry implements CollectionDataTransportListener {
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final CollectionDataProcessorsRegistry   INSTANCE=new CollectionDataProcessorsRegistry();
    /**
     * @return The singleton data processors instance
     */
    public static final CollectionDataProcessorsRegistry getInstance() {
        return INSTANCE;
    }

    private final Logger logger=Logger.getLogger(getClass().getName());
    private final Set<CollectionDataProcessor>  processors=
            new TreeSet<CollectionDataProcessor>(ObjectUtil.OBJECT_INSTANCE_COMPARATOR);
    private CollectionDataProcessorsRegistry() {
        super();
    }

    public boolean addProcessors(Collection<? extends CollectionDataProcessor> procs) {
        // A null or empty collection is a no-op that returns false. Otherwise the result is true
        // if at least one processor was not already present by the comparator.
        if ((procs== null) || procs.isEmpty()) {
            return false;
        }

        synchronized(processors) {
            return processors.addAll(procs);
        }
    }

    public boolean addCollectionDataProcessor(CollectionDataProcessor p) {
        if (p == null) {
            throw new IllegalArgumentException("No processor");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("addCollectionDataProcessor(" + p + ")");
        }

        synchronized(processors) {
            return processors.add(p);
        }
    }

    public boolean removeCollectionDataProcessor(CollectionDataProcessor p) {
        if (p == null) {
            throw new IllegalArgumentException("No processor");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("removeCollectionDataProcessor(" + p + ")");
        }

        synchronized(processors) {
            return processors.remove(p);
        }
    }

    public List<CollectionDataProcessor>    getProcessors() {
        synchronized(processors) {
            // Returns a copy, so callers can iterate without holding the lock while processors are
            // added or removed.
            if (processors.isEmpty()) {
                return Collections.emptyList();
            } else {
                return new ArrayList<CollectionDataProcessor>(processors);
            }
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener#handleData(com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport, java.io.Serializable)
     */
    @Override
    public void handleData(CollectionDataTransport transport, Serializable message) {
        // Messages of any other type are dropped silently and logged only at FINER.
        if (!(message instanceof CollectionData)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("handleData(" + message + ") ignored - not expected type");
            }

            return;
        }

        CollectionData  data=(CollectionData) message;
        // The lock is held for the whole dispatch, so add and remove calls from other threads wait
        // until every processor has run.
        synchronized(processors) {
            if (processors.isEmpty()) {
                    return;
            }

            for (CollectionDataProcessor p : processors) {
                // Each processor decides for itself; one that rejects the data is skipped without
                // logging.
                if (!p.canProcess(data)) {
                    continue;
                }

                try {
                    p.process(data);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(p.getClass().getSimpleName() + "#process(" + data + ")");
                    }
                } catch(Exception e) {
                    logger.warning(p.getClass().getSimpleName() + "#process(" + data + ")"
                                 + " failed (" + e.getClass().getSimpleName() + ")"
                                 + ": " + e.getMessage());
                }
            }
        }
    }
}
