/*
 * Reads a FrameId from the bare JSON number that JsonFrameIdSerializer writes, binding it as a
 * Long and passing it to FrameId.valueOf.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonFrameIdDeserializer extends JsonDeserializer<FrameId> {

    @Override
    public FrameId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Long id = jp.readValueAs(Long.class);
        return FrameId.valueOf(id);
    }
}
