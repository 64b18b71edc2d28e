package com.velrerix.insight.agent.dispatch.encode;

/**
 * The decoding counterpart of an Encoder, identified by the same EncoderIdentity type.
 */
public interface Decoder {
    /**
     * @return encoder identity 
     */
    EncoderIdentity getIdentity();
}
