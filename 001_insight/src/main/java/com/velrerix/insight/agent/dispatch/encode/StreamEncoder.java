package com.velrerix.insight.agent.dispatch.encode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The headers have to be prepared before encodeObject writes the data, because the stream's
 * handling depends on them.
 */
public interface StreamEncoder extends Encoder {    
    /**
     * Initialized the encoding headers - e.g. payload mime type ...
     * 
     * @param encodeHeaders The headers to be initialized
     * @param encodeArg The (never {@code null}) argument that will be encoded
     */
    void prepareStreamHeaders(EncodeHeadersProvider encodeHeaders, Serializable encodeArg);
    /**
     * Encodes a data object into an output stream
     *
     * @param encodeOutput The {@link OutputStream} to write to - where the encoded
     * data would be read from by some decoder at the other end. The stream's characteristics
     * are set according to the headers initialized by {@link #prepareStreamHeaders(EncodeHeadersProvider, Serializable)}
     * @param encodeArg The (never {@code null}) object to encode
     * @param closeStream If {@code true} then {@link OutputStream#close()} is invoked when the
     * encoding is done
     * @throws IOException If failed to write to stream
     */
    void encodeObject(OutputStream encodeOutput, Serializable encodeArg, boolean closeStream) throws IOException;
}
