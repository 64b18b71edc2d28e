package com.velrerix.insight.agent.dispatch.transport.impl;

import com.velrerix.insight.agent.dispatch.data.CollectionData;
import com.velrerix.insight.agent.dispatch.data.CollectionDataUtil;
import com.velrerix.insight.util.lock.SignallingLock;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Holds onto the {@link CollectionData} objects until some scheduled time
 * to send them (in asynchronous fashion) over the dispatcher
 *
 */

public abstract class AbstractAsynchronousCollectionDataTransport extends AbstractCollectionDataTransport {
    /**
     * Guarded by its own monitor. Producers add here and the flush thread drains it; every access
     * must synchronize on it.
     */
    protected final Collection<Serializable> pendingMessages=new LinkedList<Serializable>();
    protected final SignallingLock signalLock=new SignallingLock();

    protected AbstractAsynchronousCollectionDataTransport() {
        super();
    }

    public void sendCollectedData(Serializable data) throws IOException {
        synchronized(pendingMessages) {
            pendingMessages.add(data);
        }
        // Signals outside the lock so the producer never holds pendingMessages while waking the
        // flusher.
        boolean	result=signalLock.offer();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("sendCollectedData(" + data + ") new signal=" + result);
        }
    }
    /**
     * @param maxWait Max. time to wait for a signal
     * @param unit {@link TimeUnit} of wait
     * @return Drained messages if new signal received - <B>Note:</B> drained
     * messages are sorted according to the {@link CollectionData}
     * {@link CollectionData#getTimestamp()}
     * @throws InterruptedException Interrupted while waiting for signal
     * @see #drainMessages()
     */
    protected List<Serializable> drainMessages(long maxWait, TimeUnit unit) throws InterruptedException {
        // Returns an empty list on timeout, even if messages are queued but no new signal was
        // offered.
        if (signalLock.poll(maxWait, unit)) {
            return drainMessages();
        }

        return Collections.emptyList();
    }
    /**
     * @return The current list of pending messages to flush - or non-<code>null</code>/empty
     * if none - <B>Note:</B> the messages are sorted according to their timestamp
     * @see CollectionData#getTimestamp()
     * @see #DRAINED_MESSAGES_COMPARATOR
     */
    protected List<Serializable> drainMessages() {
        List<Serializable> result;
        synchronized(pendingMessages) {
            if (pendingMessages.isEmpty()) {
                // The shared empty list is immutable; callers must not add to the result.
                return Collections.emptyList();
            }

            // Copy-and-clear under the lock: messages added after this go to the next batch.
            // Sorting happens outside the lock.
            result = new ArrayList<Serializable>(pendingMessages);
            pendingMessages.clear();
        }

        if (result.size() > 1) {
            Collections.sort(result, DRAINED_MESSAGES_COMPARATOR);
        }

        return result;
    }

    /**
     * A {@link Comparator} that sorts the {@link Serializable} instances associated
     * with a {@link CollectionDataTransport} implementation; {@link CollectionData}
     * instances come first, and messages of the same kind are compared using
     * {@link CollectionDataUtil#BY_TIMESTAMP_COMPARATOR}
     *
     *
     * @see CollectionDataUtil#BY_TIMESTAMP_COMPARATOR
     */
    public static final Comparator<Serializable> DRAINED_MESSAGES_COMPARATOR=new Comparator<Serializable>() {
        /*
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Serializable o1, Serializable o2) {
            boolean    d1 = (o1 instanceof CollectionData),
                    d2 = (o2 instanceof CollectionData);
            // Pairs of the same kind go to the timestamp comparator, including pairs where neither
            // is CollectionData.
            if (d1 == d2) {
                @SuppressWarnings("synthetic-access")
                int    res= CollectionDataUtil.BY_TIMESTAMP_COMPARATOR.compare(o1, o2);
                return res;
            } else if (d1) {
                return (-1);
            } else {
                return 1;
            }
        }
    };
}
