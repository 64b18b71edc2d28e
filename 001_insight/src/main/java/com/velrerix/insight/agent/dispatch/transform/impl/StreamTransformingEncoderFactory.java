/*
 * Wraps an underlying stream encoder and decoder with a chain of stream transformers, so
 * serialized objects pass through each transformer's stream wrapper on the way out and on the way
 * back in. createEncoder and createDecoder lazily obtain the inner StreamEncoder or StreamDecoder
 * from the wrapped factory and return this object, which then acts as both. encodeObject builds
 * the output chain with prepareOutputStream, lets the inner encoder write into it and closes the
 * chain, and decodeObject mirrors this with prepareInputStream and the inner decoder.
 * createEncoder must run before prepareStreamHeaders(hdrs, data) or encodeObject, and
 * createDecoder before decodeObject, because those methods read the lazily set fields without a
 * null check.
 */
package com.velrerix.insight.agent.dispatch.transform.impl;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory;
import com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer;
import com.velrerix.insight.util.io.NonClosingInputStream;
import com.velrerix.insight.util.io.NonClosingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;

public class StreamTransformingEncoderFactory extends TransformingEncoderFactory<StreamEncodingTransformer>
             implements StreamEncoder, StreamDecoder, StreamEncodingTransformer {
    /**
     * Inner encoder, null until the first createEncoder call and then reused by every later call
     * on this instance.
     */
    private volatile StreamEncoder encoder;
    /**
     * Set by createDecoder in the same lazy way, and used by decodeObject without a null check.
     */
    private volatile StreamDecoder decoder;

    public StreamTransformingEncoderFactory (EncoderFactory factory, EncodingTransformerFactory ... xlators) {
        super(factory, StreamEncodingTransformer.class, xlators);
    }

    public StreamTransformingEncoderFactory (EncoderFactory factory, Collection<? extends EncodingTransformerFactory> xlators) {
        super(factory, StreamEncodingTransformer.class, xlators);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#isStreamFactory()
     */
    @Override
    public final boolean isStreamFactory() {
        return true;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createEncoder()
     */
    @Override
    public Encoder createEncoder() {
        // The cast below needs a stream factory, so a non-stream factory is reported here as an
        // IllegalStateException rather than as a ClassCastException.
        if (!encoderFactory.isStreamFactory()) {
            throw new IllegalStateException("Encoder factory not a stream");
        }

        if (encoder == null) {
            encoder =((StreamEncoder) encoderFactory.createEncoder());
        }

        // Returns this rather than the inner encoder, so callers always write through the
        // transformer chain.
        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createDecoder()
     */
    @Override
    public Decoder createDecoder() {
        if (!encoderFactory.isStreamFactory()) {
            throw new IllegalStateException("Encoder factory not a stream");
        }

        if (decoder == null) {
            decoder = ((StreamDecoder) encoderFactory.createDecoder());
        }

        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, java.io.Serializable)
     */
    @Override
    public void prepareStreamHeaders(EncodeHeadersProvider hdrs, Serializable data) {
        encoder.prepareStreamHeaders(hdrs, data);
        // The inner encoder sets its headers first, and then each transformer adds its own.
        prepareStreamHeaders(hdrs);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider)
     */
    @Override
    public void prepareStreamHeaders(EncodeHeadersProvider hdrs) {
        // NOTE: we "wrap" according to reverse order
        for (int index=xformers.size() - 1; index >= 0; index--) {
            StreamEncodingTransformer xlator=xformers.get(index);
            // With transformers [A, B], B's headers are prepared before A's.
            xlator.prepareStreamHeaders(hdrs);
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#encodeObject(java.io.OutputStream, java.io.Serializable, boolean)
     */
    @Override
    public void encodeObject(OutputStream out, Serializable data, boolean okToClose) throws IOException {
        // When okToClose is false, the caller keeps ownership, so the raw stream is wrapped in a
        // NonClosingOutputStream before the chain is built on top of it.
        OutputStream encOut=prepareOutputStream(okToClose ? out : new NonClosingOutputStream(out));
        try {
            // Passes true because encOut is the chain built here and not the caller's stream, so
            // the inner encoder may close it.
            encoder.encodeObject(encOut, data, true);
        } finally {
            // Closes the whole chain in finally, on both success and failure, so no wrapper is
            // left open.
            encOut.close();
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareOutputStream(java.io.OutputStream)
     */
    @Override
    public OutputStream prepareOutputStream(OutputStream out) throws IOException {
        OutputStream encOut=out;
        // NOTE: we "wrap" according to reverse order
        for (int index=xformers.size() - 1; index >= 0; index--) {
            StreamEncodingTransformer xlator=xformers.get(index);
            // With transformers [A, B], B wraps out first and A then wraps B's stream, giving
            // A(B(out)): written bytes pass through A, then B, and then reach out.
            encOut = xlator.prepareOutputStream(encOut);
        }

        return encOut;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.StreamDecoder#decodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream, boolean)
     */
    @Override
    public Serializable decodeObject(EncodeHeadersAccessor hdrs,
            InputStream in, boolean okToClose) throws IOException {
        // Same ownership rule as encodeObject: the NonClosingInputStream is placed beneath the
        // chain only when the caller keeps the stream.
        InputStream encIn=prepareInputStream(hdrs, okToClose ? in : new NonClosingInputStream(in));
        try {
            return decoder.decodeObject(hdrs, encIn, true);
        } finally {
            encIn.close();
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareInputStream(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream)
     */
    @Override
    public InputStream prepareInputStream(EncodeHeadersAccessor hdrs, InputStream in) throws IOException {
        InputStream encIn=in;
        // NOTE: we "wrap" according to reverse order
        for (int index=xformers.size() - 1; index >= 0; index--) {
            StreamEncodingTransformer xlator=xformers.get(index);
            // With [A, B] this yields A(B(in)): raw bytes go through B first and A last, which
            // undoes the output chain in reverse order.
            encIn = xlator.prepareInputStream(hdrs, encIn);
        }

        return encIn;
    }
}
