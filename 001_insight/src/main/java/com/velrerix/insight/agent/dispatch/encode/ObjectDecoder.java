package com.velrerix.insight.agent.dispatch.encode;

import java.io.Serializable;

/**
 * Decodes objects that an ObjectEncoder produced, without going through a stream.
 */
public interface ObjectDecoder extends Decoder {
    /**
     * Decodes a previously encoded object from a delivered message
     *
     * @param decodeHeaders The available headers during encoding
     * @param decodeArg The encoded object - may be {@code null}
     * @return The decoded object - may be {@code null} but not expecting
     * to see that too often
     * @throws RuntimeException If failed to decode
     */
    Serializable decodeObject(EncodeHeadersAccessor decodeHeaders, Serializable decodeArg) throws RuntimeException;
}
