package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser;
import com.velrerix.insight.dispatch.plugin.json.jackson.JsonProcessingException;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext;

import java.io.IOException;
import java.io.Serializable;

/**
 * Used for every value declared as Serializable, which must therefore carry its type in the
 * stream.
 */
public class JsonCustomSerializableDeserializer
			extends JsonDeserializerHelper<Serializable> {
	public JsonCustomSerializableDeserializer () {
		super();
	}

	/*
	 * @see com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonDeserializer#deserialize(com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser, com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext)
	 */
	@Override
	public Serializable deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		return getTyped(jp);
	}
}
