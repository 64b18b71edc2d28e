/*
 * Writes a TraceId as a single JSON string holding its id rather than an object, so
 * JsonTraceIdDeserializer can read it back from one token.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;

public class JsonTraceIdSerializer extends JsonSerializer<TraceId> {
    public JsonTraceIdSerializer() {
        super();
    }

    @Override
    public void serialize(TraceId value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        jgen.writeString(value.getId());
    }

}
