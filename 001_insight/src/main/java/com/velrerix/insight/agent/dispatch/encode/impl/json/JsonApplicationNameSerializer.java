package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.application.ApplicationName;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes the name as a bare JSON string, as {@link JsonApplicationNameDeserializer} reads it.
 */
public class JsonApplicationNameSerializer extends JsonSerializer<ApplicationName> {
	public JsonApplicationNameSerializer() {
		super();
	}

	@Override
	public void serialize(ApplicationName value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// Only getName() goes out; the reader rebuilds the object from that string alone.
		jgen.writeString(value.getName());
	}
}
