package com.velrerix.insight.agent.dispatch.encode;

import java.io.Serializable;

/**
 * Encodes into a Serializable value held in memory rather than writing to a stream.
 */
public interface ObjectEncoder extends Encoder {
    /**
     * Encodes a data object, setting payload mime-type etc...
     *
     * @param encodeHeaders The encoding headers
     * @param encodeArg The (never {@code null}) object to encode
     * @return The encoded data - must not be {@code null}
     * @throws RuntimeException If cannot encode
     */
    Serializable encodeObject(EncodeHeadersProvider encodeHeaders, Serializable encodeArg) throws RuntimeException;
}
