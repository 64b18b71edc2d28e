/*
 * Writes a FrameId as the plain number returned by getId, with no surrounding object, which is the
 * form JsonFrameIdDeserializer reads back.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.trace.FrameId;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonFrameIdSerializer extends JsonSerializer<FrameId> {

    @Override
    public void serialize(FrameId value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonProcessingException {
        jgen.writeNumber(value.getId());
    }
}
