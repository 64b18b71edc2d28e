package com.velrerix.insight.agent.dispatch.transform;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used when the {@link EncodingTransformerFactory#isStreamingTransformer()}
 * returns {@code true} - a transformer that allows full control
 * over the reading/writing of the exchanged data
 *
 */
public interface StreamEncodingTransformer  extends EncodingTransformer {

	/**
	 * Called before encoding/decoding begins to allow the transformer to
	 * add headers it needs in order to be able to revert later on
	 *
	 * @param hdrs The {@link EncodeHeadersProvider} to be allow modifications
	 */
	void prepareStreamHeaders (EncodeHeadersProvider hdrs);

	/**
	 * Wraps the original output stream programmatically in order to
	 * create a transformed output stream. The code may choose to:
	 * <UL>
	 * 		<LI>Return the original output stream <U>as-is</U>. However, <U>only</U>
	 * if intended not to make any modifications to the encoded data</LI>
	 * 		<LI>Use the original output stream to write the intended encoded data
	 * 		in order to pre-fix or post-fix extra ones</LI>
	 * 		<LI>Modify the orignal stream <U>on-the-fly</U>. <B>Note:</B> it may
	 * 		fail or do something totally incorrect if later we also do (2) above</LI>
	 * 		<LI>Create a completely different stream to be used for encoding the data</LI>
	 * </UL>
	 *
	 * @param out The original output stream
	 * @return As per above rules
	 * @throws IOException If failed to wrap
	 */
	OutputStream prepareOutputStream (OutputStream out) throws IOException;

	/**
	 * Called when decoding to revert the changes made by #prepareOutputStream
	 *
	 * @param hdrs The {@link EncodeHeadersAccessor} to be used to track how
	 * the original change was made
	 * @param in The original input stream
	 * @return The wrapped stream
	 * @throws IOException If failed to wrap
	 */
	InputStream prepareInputStream (EncodeHeadersAccessor hdrs, InputStream in) throws IOException;

}
