/*
 * Parses a server name object field by field: any field other than "name" fails the stream, and
 * the object must carry a name.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.server.ServerName;

import java.io.IOException;
import java.io.StreamCorruptedException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;

/**
 * Reads a server name as the writer's field-based mapping writes it: {@code {"name":"..."}}.
 */
public class JsonServerNameDeserializer extends JsonDeserializerHelper<ServerName> {
	public JsonServerNameDeserializer() {
		super();
	}

	@Override
	public ServerName deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		String	name=null;
		// Each turn moves to a field name, then to its value, until the object closes.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String	fieldName=jp.getCurrentName();
			jp.nextToken();
			if (!"name".equals(fieldName)) {
				throw new StreamCorruptedException("Unknown field: " + fieldName);
			}
			name = getStringValue(jp, fieldName, name);
		}

		// An empty object {} ends the loop at once and leaves name null, which fails here rather
		// than making a nameless server.
		if (name == null) {
			throw new StreamCorruptedException("No server name");
		}
		return ServerName.valueOf(name);
	}
}
