package com.velrerix.insight.agent.dispatch.encode;

import java.net.URI;

/**
 * Makes encoder/decoder pairs. isStreamFactory tells the caller which subtype to cast the created
 * encoder to. The URI can be set only once.
 */
public interface EncoderFactory {
    /**
     * @return The {@link URI} associated with the encoder factory
     */
    URI getEncoderURI();
    /**
     * @param uri Sets the {@link URI} of this encoder factory - must not
     * be {@code null}
     * @throws IllegalStateException If an {@link URI} already set
     * @throws IllegalArgumentException if {@code null} URI
     */
    void setEncoderURI(URI uri);
    /**
     * @return {@code true} if the <U>resulting</U> encoder(s) are {@link StreamEncoder}(s),
     * {@code false} if {@link ObjectEncoder}(s)
     */
    boolean isStreamFactory();
    /**
     * @return An {@link Encoder} instance - {@code null} if unsuccessful
     */
    Encoder createEncoder();
    /**
     * @return A {@link Decoder} instance
     */
    Decoder createDecoder();
}
