/*
 * Reads a TraceId from the current token's text, which the matching serializer writes as a plain
 * JSON string, and builds it with TraceId.valueOf.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.trace.TraceId;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonTraceIdDeserializer extends JsonDeserializer<TraceId> {
    public JsonTraceIdDeserializer() {
        super();
    }

    /*
     * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
     */
    @Override
    public TraceId deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The token type is not checked; the text of whatever token is current is used.
        String	id=jp.getText();
        return TraceId.valueOf(id);
    }
}
