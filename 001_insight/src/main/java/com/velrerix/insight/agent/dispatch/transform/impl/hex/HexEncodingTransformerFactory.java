/*
 * Plugs hex text encoding into the streaming transform chain. The factory returns itself as the
 * transformer, wraps outgoing streams in HexEncodeOutputStream and incoming ones in
 * HexDecodeInputStream, and writes no encode headers. Each byte becomes two hex characters, so
 * encoded data is twice the size of the input.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.hex;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.impl.AbstractEncodingTransformerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexEncodingTransformerFactory extends AbstractEncodingTransformerFactory implements StreamEncodingTransformer {
    public HexEncodingTransformerFactory() {
        super();
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#isStreamingTransformer()
     */
    public boolean isStreamingTransformer() {
        return true;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#createEncodingTransformer()
     */
    public EncodingTransformer createEncodingTransformer() {
        // Returning this instance works because the class keeps no fields.
        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider)
     */
    public void prepareStreamHeaders(EncodeHeadersProvider outHeaders) {
        // Only checks the provider; the decoder needs no header to know the data is hex.
        if (outHeaders == null) {
            throw new IllegalArgumentException("No headers provider");
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareOutputStream(java.io.OutputStream)
     */
    public OutputStream prepareOutputStream(OutputStream source) throws IOException {
        if (source == null) {
            throw new IOException("No initial stream");
        }
        // Uses the default encoder settings: uppercase digits and no automatic line breaks. For
        // example, byte 0x3C is written as "3C".
        return new HexEncodeOutputStream(source);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareInputStream(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream)
     */
    public InputStream prepareInputStream(EncodeHeadersAccessor inHeaders, InputStream source) throws IOException {
        // inHeaders is checked for null but otherwise unused.
        if (inHeaders == null) {
            throw new IllegalArgumentException("No headers provider");
        }

        if (source == null) {
            throw new IOException("No initial stream");
        }
        // The decoder skips white space and non-printable characters, so hex split across lines
        // still decodes. An odd number of hex digits fails with StreamCorruptedException on the
        // last value.
        return new HexDecodeInputStream(source);
    }
}
