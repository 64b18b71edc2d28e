/*
 * Base64 stream transformer that is also its own factory: createEncodingTransformer returns the
 * same instance, so it holds no per-chain state. On encode it marks the headers with a base64
 * Content-Transfer-Encoding and wraps the output in a Base64EncodeOutputStream. On decode it wraps
 * the input in a Base64DecodeInputStream.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.base64;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.impl.AbstractEncodingTransformerFactory;
import com.velrerix.insight.util.io.Base64DecodeInputStream;
import com.velrerix.insight.util.io.Base64EncodeOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64EncodingTransformerFactory extends AbstractEncodingTransformerFactory implements StreamEncodingTransformer {
    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#isStreamingTransformer()
     */
    @Override
    public boolean isStreamingTransformer () {
        // Must be true to pass the mode check in TransformingEncoderFactory when this transformer
        // is paired with a stream encoder factory.
        return true;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#createEncodingTransformer()
     */
    @Override
    public EncodingTransformer createEncodingTransformer () {
        // Every chain built from this factory shares this one object.
        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider)
     */
    @Override
    public void prepareStreamHeaders (EncodeHeadersProvider hdrs) {
        if (hdrs == null) {
            throw new IllegalArgumentException("No headers provider");
        }

        // Within a StreamTransformingEncoderFactory chain, this runs after the inner encoder's
        // headers and after those of any transformers listed later.
        hdrs.setHeader("Content-Transfer-Encoding", "base64");
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareOutputStream(java.io.OutputStream)
     */
    @Override
    public OutputStream prepareOutputStream (OutputStream out) throws IOException {
        if (out == null) {
            // A null stream is reported as an IOException, the method's declared checked
            // exception, while null headers elsewhere in this class give an
            // IllegalArgumentException.
            throw new IOException("No initial stream");
        }

        return new Base64EncodeOutputStream(out);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareInputStream(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream)
     */
    @Override
    public InputStream prepareInputStream (EncodeHeadersAccessor hdrs, InputStream in) throws IOException {
        // The headers are not read here, but they must still be non-null.
        if (hdrs == null) {
            throw new IllegalArgumentException("No headers provider");
        }

        if (in == null) {
            throw new IOException("No initial stream");
        }

        // In a StreamTransformingEncoderFactory chain, this stream reads from the streams of the
        // transformers listed after this one, or from the raw input if it is last.
        return new Base64DecodeInputStream(in);
    }
}
