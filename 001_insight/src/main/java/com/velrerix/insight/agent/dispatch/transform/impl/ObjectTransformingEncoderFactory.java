/*
 * Wraps the object encoder and decoder of another EncoderFactory with a chain of
 * ObjectEncodingTransformer instances. createEncoder and createDecoder fetch the inner encoder or
 * decoder on first use and return this factory itself. That way encodeObject can run the inner
 * encoder and then each transformer in list order, and decodeObject can undo the transformers in
 * reverse before the inner decoder runs. encodeObject needs createEncoder to have run first, and
 * decodeObject needs createDecoder.
 */
package com.velrerix.insight.agent.dispatch.transform.impl;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.ObjectDecoder;
import com.velrerix.insight.agent.dispatch.encode.ObjectEncoder;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory;
import com.velrerix.insight.agent.dispatch.transform.ObjectEncodingTransformer;

import java.io.Serializable;
import java.util.Collection;

/**
 * Used for objects data transformations
 * 
 */
public class ObjectTransformingEncoderFactory extends TransformingEncoderFactory<ObjectEncodingTransformer>
        implements ObjectEncoder, ObjectDecoder {
    /**
     * Set only by createEncoder on first call and then reused. It is volatile so a value stored by
     * one thread is visible to others.
     */
    private volatile ObjectEncoder  encoder /* =null */;
    private volatile ObjectDecoder  decoder /* =null */;

    public ObjectTransformingEncoderFactory (EncoderFactory factory, EncodingTransformerFactory ... xlators)
    {
        super(factory, ObjectEncodingTransformer.class, xlators);
    }

    public ObjectTransformingEncoderFactory (EncoderFactory factory, Collection<? extends EncodingTransformerFactory> xlators)
    {
        super(factory, ObjectEncodingTransformer.class, xlators);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#isStreamFactory()
     */
    @Override
    public final boolean isStreamFactory ()
    {
        // Reporting false marks this as an object factory. createEncoder and createDecoder require
        // the wrapped factory to be one as well.
        return false;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createEncoder()
     */
    @Override
    public Encoder createEncoder ()
    {
        // The wrapped result is cast to ObjectEncoder below, so a stream factory is rejected here
        // instead.
        if (encoderFactory.isStreamFactory())
            throw new IllegalStateException("Encoder factory is a stream");
        if (encoder == null)
            encoder = (ObjectEncoder) encoderFactory.createEncoder();

        // Returns itself so that callers go through encodeObject, which adds the transformer chain
        // around the inner encoder.
        return this;
    }
    /*
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createDecoder()
     */
    @Override
    public Decoder createDecoder ()
    {
        if (encoderFactory.isStreamFactory())
            throw new IllegalStateException("Encoder factory is a stream");
        if (decoder == null)
            decoder = (ObjectDecoder) encoderFactory.createDecoder();

        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.ObjectDecoder#decodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.Serializable)
     */
    @Override
    public Serializable decodeObject (EncodeHeadersAccessor hdrs, Serializable data)
            throws RuntimeException
    {
        Serializable    result=data;
        // Reverts transformers last to first, mirroring encodeObject. With transformers A then B,
        // data built as B(A(enc(x))) is reverted by B, then A, and the inner decoder gets enc(x).
        for (int    index=xformers.size()-1; index >= 0; index--)
        {
            final ObjectEncodingTransformer    xlator=xformers.get(index);
            result = xlator.revert(hdrs, result);
        }

        return decoder.decodeObject(hdrs, result);
    }

    /* 
     * @see com.velrerix.insight.agent.dispatch.encode.ObjectEncoder#encodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, java.io.Serializable)
     */
    @Override
    public Serializable encodeObject (EncodeHeadersProvider hdrs, Serializable data)
            throws RuntimeException
    {
        Serializable    result=encoder.encodeObject(hdrs, data);
        // Transformers run in list order after the inner encoding, so the first one receives the
        // encoder's output.
        for (int    index=0; index < xformers.size(); index++)
        {
            final ObjectEncodingTransformer    xlator=xformers.get(index);
            result = xlator.transform(hdrs, result);
        }

        return result;
    }
}
