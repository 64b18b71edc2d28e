package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.dispatch.plugin.json.jackson.JsonGenerator;
import com.velrerix.insight.dispatch.plugin.json.jackson.JsonProcessingException;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonSerializer;
import com.velrerix.insight.dispatch.plugin.json.jackson.map.SerializerProvider;
import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

public class JsonFrameIdSerializer extends JsonSerializer<FrameId> {
	public JsonFrameIdSerializer() {
		super();
	}

	/*
	 * @see com.velrerix.insight.dispatch.plugin.json.jackson.map.JsonSerializer#serialize(java.lang.Object, com.velrerix.insight.dispatch.plugin.json.jackson.JsonGenerator, com.velrerix.insight.dispatch.plugin.json.jackson.map.SerializerProvider)
	 */
	@Override
	public void serialize(FrameId value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeNumber(value.getId());
	}
}
