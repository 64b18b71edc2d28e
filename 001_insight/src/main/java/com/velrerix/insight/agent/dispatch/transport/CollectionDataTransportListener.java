package com.velrerix.insight.agent.dispatch.transport;

import java.io.Serializable;

/**
 * Provides notifiation of arrival of data
 *
 */
public interface CollectionDataTransportListener {
    /**
     * Called when new data arrives
     * @param transport The instance of the {@link CollectionDataTransport} causing the notification
     * @param data The received data
     */
    void handleData(CollectionDataTransport transport, Serializable data);
}
