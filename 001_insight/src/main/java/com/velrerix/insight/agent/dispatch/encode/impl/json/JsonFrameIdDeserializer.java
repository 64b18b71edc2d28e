package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser;
import com.velrerix.insight.dispatch.plugin.json.jackson.JsonProcessingException;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

public class JsonFrameIdDeserializer extends JsonDeserializer<FrameId> {

	public JsonFrameIdDeserializer() {
		super();
	}

	/*
	 * @see com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonDeserializer#deserialize(com.velrerix.insight.dispatch.plugin.json.jackson.JsonParser, com.velrerix.insight.dispatch.plugin.json.jackson.map.DeserializationContext)
	 */
	@Override
	public FrameId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
			JsonProcessingException {
		Long	id=jp.readValueAs(Long.class);
		return FrameId.valueOf(id.longValue());
	}

}
