/*
 * Writes a Trace as a JSON object with the seven field names that JsonTraceDeserializer accepts.
 * Nested values go through writeObjectField, which hands them to Jackson's serializer lookup for
 * their types.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import com.velrerix.insight.intercept.trace.Trace;

import java.io.IOException;

public class JsonTraceSerializer extends JsonSerializer<Trace> {
    public JsonTraceSerializer() {
        super();
    }

    @Override
    public void serialize(Trace value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        jgen.writeObjectField("serverName", value.getServer());
        jgen.writeStringField("serverLabel", value.getLabel());
        jgen.writeNumberField("timestamp", value.getTimestamp());
        jgen.writeObjectField("applicationName", value.getAppName());
        jgen.writeObjectField("id", value.getId());
        jgen.writeBooleanField("sensitive", value.isSensitive());
        // root is written last, but the reader accepts fields in any order, so this order only
        // shapes the output.
        jgen.writeObjectField("root", value.getRootFrame());

        jgen.writeEndObject();
    }
}
