/*
 * Writes a TraceId as a bare JSON string that holds its id rather than as an object, so
 * JsonTraceIdDeserializer can rebuild it from that single token's text.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonTraceIdSerializer extends JsonSerializer<TraceId> {
    public JsonTraceIdSerializer() {
    	super();
    }

    /*
     * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object, org.codehaus.jackson.JsonGenerator, org.codehaus.jackson.map.SerializerProvider)
     */
    @Override
	public void serialize (TraceId value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
    	jgen.writeString(value.getId());
    }
}
