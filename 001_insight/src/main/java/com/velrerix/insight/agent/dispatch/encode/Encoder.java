/*
 * Marks an encoder that reports the identity tagging its output.
 */
package com.velrerix.insight.agent.dispatch.encode;

public interface Encoder {
    EncoderIdentity getIdentity();
}
