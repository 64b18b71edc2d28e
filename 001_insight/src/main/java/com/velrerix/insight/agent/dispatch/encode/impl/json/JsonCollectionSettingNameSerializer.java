/*
 * Turns a collection setting name into one flat JSON object, so each dispatched setting carries
 * its identity and flag.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.plugin.CollectionSettingName;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes the four fields that {@link JsonCollectionSettingNameDeserializer} reads.
 */
public class JsonCollectionSettingNameSerializer extends JsonSerializer<CollectionSettingName> {
	public JsonCollectionSettingNameSerializer() {
		super();
	}

	@Override
	public void serialize(CollectionSettingName value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// Each call writes a complete object from start to end, leaving the generator ready for
		// the next value.
		jgen.writeStartObject();
		jgen.writeStringField("name", value.getName());
		jgen.writeStringField("plugin", value.getPlugin());
		jgen.writeStringField("description", value.getDescription());
		// The flag goes out as a JSON boolean, not a string, so the reader must take a boolean
		// token for it.
		jgen.writeBooleanField("informational", value.isInformational());
		jgen.writeEndObject();
	}
}
