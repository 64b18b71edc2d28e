/*
 * Reads a FrameId from a bare JSON number.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonFrameIdDeserializer extends JsonDeserializer<FrameId> {
    @Override
    public FrameId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The parser must sit on a numeric token; longValue drops any fraction, so 7.9 yields
        // FrameId 7.
        Number number = jp.getNumberValue();
        return new FrameId(number.longValue());
    }
}
