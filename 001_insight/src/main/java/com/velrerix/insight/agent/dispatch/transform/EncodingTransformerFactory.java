package com.velrerix.insight.agent.dispatch.transform;

import java.net.URI;

/**
 * isStreamingTransformer tells callers which subtype createEncodingTransformer yields: a
 * StreamEncodingTransformer when true, an ObjectEncodingTransformer when false.
 */
public interface EncodingTransformerFactory {

	/**
	 * @return The {@link URI} used by the transformer
	 */
	URI getTransformerURI ();

	/**
	 * @param uri The {@link URI} to be used by the transformer
	 */
	void setTransformerURI (URI uri);

	/**
	 * @return {@code true} if the transformer is streaming
	 */
	boolean isStreamingTransformer ();

	/**
	 * Creates the transformer instance
	 *
	 * @return A transformer
	 */
	EncodingTransformer createEncodingTransformer ();

}
