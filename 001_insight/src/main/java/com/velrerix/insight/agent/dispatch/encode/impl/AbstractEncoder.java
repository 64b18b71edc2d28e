/*
 * Base encoder whose identity comes from the concrete class name, so all instances of one subclass
 * report the same EncoderIdentity.
 */
package com.velrerix.insight.agent.dispatch.encode.impl;

import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderIdentity;

import java.util.logging.Logger;

public abstract class AbstractEncoder implements Encoder {
    /**
     * Shared for encoder implementations        
     */
    protected final Logger logger = Logger.getLogger(getClass().getName());
    
    protected AbstractEncoder() {
        super();
    }

    @Override
    public EncoderIdentity getIdentity() {
        return EncoderIdentity.valueOf(getClass().getName());
    }
}
