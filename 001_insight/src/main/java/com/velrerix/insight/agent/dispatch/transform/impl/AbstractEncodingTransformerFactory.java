/*
 * Keeps the URI that describes a transformer; it can be set once and read back by subclasses, such
 * as the crypto factory, which parses it to build its ciphers.
 */
package com.velrerix.insight.agent.dispatch.transform.impl;

import com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory;

import java.net.URI;

/**
 * A base class for implementing {@link EncodingTransformerFactory} implementations
 */
public abstract class AbstractEncodingTransformerFactory implements EncodingTransformerFactory {
    private URI xlateURI    /* =null */;

    protected AbstractEncodingTransformerFactory ()
    {
        super();
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#getTransformerURI()
     */
    @Override
    public URI getTransformerURI ()
    {
        return xlateURI;
    }
    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#setTransformerURI(URI)
     */
    @Override
    public void setTransformerURI (URI uri)
    {
        // Once a non-null URI is stored, any later call throws. A null argument is stored as null
        // just before the throw below, so the URI stays unset and a later call may still set it.
        if (xlateURI != null)
            throw new IllegalStateException("setTransformerURI(" + uri + ") already set: " + xlateURI);

        xlateURI = uri;

        if (uri == null)
            throw new IllegalArgumentException("No URI provided");
    }
}
