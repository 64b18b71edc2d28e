/*
 * Base factory that keeps the encoder URI as a write-once property, with a logger named after the
 * concrete subclass.
 */
package com.velrerix.insight.agent.dispatch.encode.impl;

import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;

import java.net.URI;
import java.util.logging.Logger;

public abstract class AbstractEncoderFactory implements EncoderFactory {
    protected final Logger logger=Logger.getLogger(getClass().getName());
    private URI encoderURI;
    protected AbstractEncoderFactory() {
        super();
    }

    @Override
    public URI getEncoderURI() {
        return encoderURI;
    }

    @Override
    public void setEncoderURI(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("No URI specified");
        }
        
        // do not allow for multiple sets
        if (encoderURI != null) {
            // A second call is rejected even when it passes the same URI, so the URI is assigned
            // once per factory.
            throw new IllegalStateException("setEncoderURI(" + uri + ") multiple set URI(s): " + encoderURI);
        }
        
        encoderURI = uri;
    }
}
