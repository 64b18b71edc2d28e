/*
 * Writes a FrameId as a bare JSON number holding its id, with no surrounding object, which is the
 * form the frame id deserializer reads back.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

public class JsonFrameIdSerializer extends JsonSerializer<FrameId> {
	public JsonFrameIdSerializer() {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object, org.codehaus.jackson.JsonGenerator, org.codehaus.jackson.map.SerializerProvider)
	 */
	@Override
	public void serialize(FrameId value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		// The value must not be null, since getId is called on it directly.
		jgen.writeNumber(value.getId());
	}
}
