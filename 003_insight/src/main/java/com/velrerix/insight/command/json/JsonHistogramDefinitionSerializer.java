/*
 * Writes a HistogramDefinition as an object holding only its runtime class name under
 * histogramDefinitionClass. None of its other state is written, so the reader rebuilds the
 * definition from that class name alone.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.histogram.HistogramDefinition;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonHistogramDefinitionSerializer extends JsonSerializer<HistogramDefinition> {

    @Override
    public void serialize(HistogramDefinition value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeStringField("histogramDefinitionClass", value.getClass().getName());
        jgen.writeEndObject();
    }
}
