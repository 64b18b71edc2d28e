package com.velrerix.insight.agent.dispatch.transform;

/**
 * A {@link EncodingTransformer} that is used to transform a message while
 * passing through the monitoring infrastructure
 *
 */
public interface EncodingTransformer { /* no methods */ }
