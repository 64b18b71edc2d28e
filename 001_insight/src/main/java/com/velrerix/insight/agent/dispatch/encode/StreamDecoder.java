package com.velrerix.insight.agent.dispatch.encode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Reads back what a StreamEncoder wrote; the headers are those that prepareStreamHeaders set.
 */
public interface StreamDecoder extends Decoder {
    /**
     * Decodes a previously encoded object from an input stream
     *
     * @param decodeHeaders The available headers during encoding
     * @param decodeInput Input stream used for decoding
     * @param closeStream If {@link Boolean#TRUE} then the input stream is closed
     * upon completion
     * @return The decoded object - must not be {@code null}
     * @throws IOException If failed to decode
     */
    Serializable decodeObject(EncodeHeadersAccessor decodeHeaders, InputStream decodeInput, boolean closeStream) throws IOException;
}
