/*
 * Base for encoder factories that place a list of transformers around an encoder taken from
 * another factory. The constructor checks the wrapped factory and every transformer factory
 * against the subclass's streaming flavor. It then creates one transformer per factory, in list
 * order, and casts each to the subclass's transformer type. The class also acts as Encoder and
 * Decoder and keeps an identity that can be set only once, through setEncoderURI.
 */
package com.velrerix.insight.agent.dispatch.transform.impl;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.encode.EncoderIdentity;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory;
import com.velrerix.insight.util.ListUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class TransformingEncoderFactory<T extends EncodingTransformer>
            implements EncoderFactory, Encoder, Decoder {
    protected final EncoderFactory encoderFactory;
    /**
     * Read-only copy of the transformer factories as they were passed in, so later changes to the
     * caller's collection are not seen.
     */
    protected final List<? extends EncodingTransformerFactory> factories;
    /**
     * Transformers at the same indices as their factories; StreamTransformingEncoderFactory
     * applies them from last to first.
     */
    protected final List<? extends T> xformers;
    /**
     * Null until setEncoderURI is called, and independent of the URI that getEncoderURI reports.
     */
    private EncoderIdentity identity;

    protected TransformingEncoderFactory (EncoderFactory factory, Class<T> xltClass, EncodingTransformerFactory ... xlators) {
        // A null or empty varargs array becomes an empty list, which the other constructor rejects
        // with an IllegalStateException.
        this(factory, xltClass, ((xlators == null) || (xlators.length <= 0)) ? Collections.<EncodingTransformerFactory>emptyList() : Arrays.asList(xlators));
    }

    protected TransformingEncoderFactory (EncoderFactory factory, Class<T> xltClass, Collection<? extends EncodingTransformerFactory> xlators) {
        encoderFactory = factory;
        if (factory == null) {
            throw new IllegalStateException("No encoder factory");
        }

        // isStreamFactory() is called on the subclass while it is still being constructed, so an
        // override must not depend on subclass fields; the StreamTransformingEncoderFactory
        // override returns the constant true.
        if (factory.isStreamFactory() != isStreamFactory()) {
            throw new IllegalStateException("Mismatched underlying encoder factory streaming flavor: " + factory.getEncoderURI());
        }

        if (ListUtil.size(xlators) <= 0) {
            throw new IllegalStateException("No transformers");
        }

        factories = Collections.unmodifiableList(new ArrayList<EncodingTransformerFactory>(xlators));

        List<T> result=new ArrayList<T>(factories.size());
        for (EncodingTransformerFactory fac : factories) {
            // Each transformer must match the wrapped factory's streaming mode; for example, a
            // streaming transformer next to a non-stream encoder factory fails here.
            if (fac.isStreamingTransformer() != factory.isStreamFactory()) {
                throw new IllegalStateException("Mismatched encoder (" + factory.getEncoderURI() + ")"
                          + " vs. transformer (" + fac.getTransformerURI() + ") streaming mode");
            }

            // Class.cast throws a ClassCastException if a factory produces a transformer that is
            // not of type T.
            result.add(xltClass.cast(fac.createEncodingTransformer()));
        }

        xformers = Collections.unmodifiableList(result);
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#getEncoderURI()
     */
    @Override
    public URI getEncoderURI () {
        // Reports the wrapped factory's URI, not the value given to setEncoderURI.
        return encoderFactory.getEncoderURI();
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#setEncoderURI(java.net.URI)
     */
    @Override
    public void setEncoderURI (URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("No URI value");
        }

        // Can be set only once: a second call throws, even when it passes the same URI.
        if (identity != null) {
            throw new IllegalStateException("setEncoderURI(" + uri + ") already set");
        }

        identity = EncoderIdentity.valueOf(uri.toString());
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.encode.Encoder#getIdentity()
     */
    @Override
    public EncoderIdentity getIdentity () {
        return identity;
    }
}
