/*
 * Encoder factory whose codec pair is built from its URI: the query parameters configure the
 * writer, and the reader takes none.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderIdentity;
import com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory;
import com.velrerix.insight.util.StringUtil;

import java.net.URI;
import java.util.Map;

/* Acts as a factory for the JSON encoder/decoder pair.
 * The URI query string parameters are passed on to the encoder.
 */
public class JsonEncoderFactory extends AbstractEncoderFactory {
	private JsonCollectionDataWriter	writer;
	private JsonCollectionDataReader	reader;
	
	public JsonEncoderFactory () {
		super();
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory#setEncoderURI(java.net.URI)
	 */
	@Override
	public void setEncoderURI(URI uri) {
		super.setEncoderURI(uri);
		
		// The writer and reader are rebuilt on each call, so setting a new URI replaces both.
		Map<String,String>	props=StringUtil.parseURIQuery(uri);
		writer = new JsonCollectionDataWriter(props);
		reader = new JsonCollectionDataReader();
	}

	@Override
	public boolean isStreamFactory() {
		return true;
	}

	/**
	 * Returns the same instance on every call rather than a new one, and null if setEncoderURI has
	 * not run yet.
	 */
	@Override
	public Encoder createEncoder () {
		return writer;
	}

	@Override
	public Decoder createDecoder () {
		return reader;
	}

	public EncoderIdentity getIdentity() {
		// The identity is taken from the whole URI text, query included.
		return EncoderIdentity.valueOf(getEncoderURI().toString());
	}

}
