/*
 * Decodes any value declared as Serializable by handing the parser to the inherited getTyped,
 * which decides the concrete result type; the context argument is not used.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

import java.io.IOException;
import java.io.Serializable;

public class JsonCustomSerializableDeserializer
			extends JsonDeserializerHelper<Serializable> {
	public JsonCustomSerializableDeserializer () {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public Serializable deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		return getTyped(jp);
	}
}
