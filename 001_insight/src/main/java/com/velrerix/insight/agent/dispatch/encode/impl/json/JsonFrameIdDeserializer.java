/*
 * Turns a JSON number back into a FrameId, reading the bare numeric form that the frame id
 * serializer writes.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

public class JsonFrameIdDeserializer extends JsonDeserializer<FrameId> {

	public JsonFrameIdDeserializer() {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public FrameId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
			JsonProcessingException {
		// The number is bound as a Long, and its primitive value is passed to FrameId.valueOf.
		Long	id=jp.readValueAs(Long.class);
		return FrameId.valueOf(id.longValue());
	}

}
