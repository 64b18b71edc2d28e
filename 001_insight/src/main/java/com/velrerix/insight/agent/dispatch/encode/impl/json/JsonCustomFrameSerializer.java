package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.trace.Frame;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes any frame with the fields of a SimpleFrame, as {@link JsonCustomFrameDeserializer} reads
 * it, but without the parent, which would loop back up the tree.
 */
public class JsonCustomFrameSerializer extends JsonSerializer<Frame> {
	public JsonCustomFrameSerializer() {
		super();
	}

	@Override
	public void serialize(Frame value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		jgen.writeObjectField("id", value.getId());
		jgen.writeObjectField("operation", value.getOperation());
		jgen.writeObjectField("range", value.getRange());
		jgen.writeObjectField("children", value.getChildren());
		jgen.writeEndObject();
	}
}
