package com.velrerix.insight.agent.dispatch.transport;

/**
 * Interface to indicate that an object carries a {@link CollectionDataTransport}
 *
 */

public interface CollectionDataTransportProvider {
    /**
     * The transport this object carries.
     */
    CollectionDataTransport getCollectionDataTransport();
}
