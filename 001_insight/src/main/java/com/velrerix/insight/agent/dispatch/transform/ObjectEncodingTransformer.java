package com.velrerix.insight.agent.dispatch.transform;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;

import java.io.Serializable;

/**
 * Used when the {@link EncodingTransformerFactory#isStreamingTransformer()}
 * returns {@code false} - a transformer that works on the exchanged
 * data objects
 *
 */
public interface ObjectEncodingTransformer extends EncodingTransformer {

	/**
	 * Called before encoding begins to allow the transformer to add headers it
	 * needs in order to be able to revert later on
	 *
	 * @param hdrs The {@link EncodeHeadersProvider} to modify
	 * @param data The data to be transformed
	 * @return The transformed data
	 * @throws RuntimeException If failed to prepare
	 */
	Serializable transform (EncodeHeadersProvider hdrs, Serializable data) throws RuntimeException;

	/**
	 * Called when decoding to revert the changes made by #transform
	 *
	 * @param hdrs The {@link EncodeHeadersAccessor} to be used to track how
	 * the original change was made
	 * @param data The transformed data
	 * @return The reverted data
	 * @throws RuntimeException If failed to revert
	 */
	Serializable revert (EncodeHeadersAccessor hdrs, Serializable data) throws RuntimeException;

}
