/*
 * Writes a SparseHistogram as an object with "bins" and then "histogramDefinition", and leaves
 * each value to whatever serializer the generator finds for it. JsonSparseHistogramDeserializer
 * reads back the same field names.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.histogram.SparseHistogram;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonSparseHistogramSerializer extends JsonSerializer<SparseHistogram> {
    public JsonSparseHistogramSerializer() {
        super();
    }

    /*
     * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object, org.codehaus.jackson.JsonGenerator, org.codehaus.jackson.map.SerializerProvider)
     */
    @Override
    public void serialize (SparseHistogram value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // Bins are written in the order getBins returns them; the reader sorts them again on
        // input.
        jgen.writeObjectField("bins", value.getBins());
        jgen.writeObjectField("histogramDefinition", value.getHistogramDefinition());
        jgen.writeEndObject();
    }
}
