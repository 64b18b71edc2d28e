package com.velrerix.insight.agent.dispatch.transport;

import java.io.IOException;
import java.io.Serializable;

/**
 * Represents a transport provider to send {@link CollectionData}s over
 */

public interface CollectionDataTransport {
    /**
     * Sends the data asynchronously over the transport - the implementor
     * <B>must</B> change this to reflect the actual type of the data they
     * are going to send
     * @param data Collected data to be sent - <B>Note:</B> be prepared to sort
     * the overall send operations in case multiple data objects are sent
     * according to their internal time-stamp value
     * @throws IOException If failed to transmit the data
     */
    void sendCollectedData(Serializable data) throws IOException;

    /**
     * @param listener The {@link CollectionDataTransportListener} for events
     * @return If the listener was added - i.e., was not already added before
     * @see CollectionDataTransportListener
     */
    boolean addCollectionDataTransportListener(CollectionDataTransportListener listener);

    /**
     * @param listener The {@link CollectionDataTransportListener} to remove
     * @return If listener was removed - i.e., was in fact added beforehand
     * @see #addCollectionDataTransportListener(CollectionDataTransportListener)
     */
    boolean removeCollectionDataTransportListener(CollectionDataTransportListener listener);
}
