package com.velrerix.insight.agent.dispatch.transport;

import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;

import java.net.URI;

/**
 * Represents an implementation that can create a {@link CollectionDataTransport}
 * instances
 *
 */

public interface CollectionDataTransportFactory {
    /**
     * @return Whether the transport created by this factory is network-aware and
     * can support {@link #getTransportURI()}/{@link #setTransportURI(URI)}
     */
    boolean isNetworkAware();

    /**
     * @return The {@link URI} to send data over transport
     */
    URI getTransportURI();

    /**
     * @param value The {@link URI} to send data over transport - ignored if not
     * {@link #isNetworkAware()} transport
     */
    void setTransportURI(URI value);

    /**
     * Sets the encoder factory to use
     * @param encoder An {@link EncoderFactory} instance
     */
    void setEncoderFactory(EncoderFactory encoder);
    
    /**
     * @return A new {@link CollectionDataTransport} instance - Note: should
     * be called only after the encoder factory (if required) and transport
     * provider have been set
     */
    CollectionDataTransport createCollectionDataTransport();
}
