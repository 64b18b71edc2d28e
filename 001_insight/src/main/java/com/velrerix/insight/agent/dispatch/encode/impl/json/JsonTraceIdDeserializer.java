/*
 * Turns a JSON string token back into a TraceId through TraceId.valueOf, matching
 * JsonTraceIdSerializer, which writes the id as a bare string rather than an object.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;

public class JsonTraceIdDeserializer extends JsonDeserializer<TraceId> {
    public JsonTraceIdDeserializer() {
        super();
    }

    @Override
    public TraceId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // getText reads the current token, so the parser must already sit on the value token.
        String  id=jp.getText();
        return TraceId.valueOf(id);
    }
}
