/*
 * Reads an application name back from the bare JSON string that JsonApplicationNameSerializer
 * writes.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.intercept.application.ApplicationName;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonApplicationNameDeserializer extends JsonDeserializer<ApplicationName> {
	public JsonApplicationNameDeserializer() {
		super();
	}

	@Override
	public ApplicationName deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		// The parser stands on that string token here, so its whole text is the name.
		return ApplicationName.valueOf(jp.getText());
	}
}
