/*
 * Writes a ResourceKey as a flat JSON object whose field names are the key properties of its JMX
 * ObjectName, in the order that property map iterates.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;
import java.util.Map;

import javax.management.ObjectName;

public class JsonResourceKeySerializer extends JsonSerializer<ResourceKey> {
    public JsonResourceKeySerializer() {
        super();
    }

    @Override
    public void serialize(ResourceKey value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        
        ObjectName name=value.getObjectName();
        Map<String,String> props=name.getKeyPropertyList();
        for (Map.Entry<String,String> propEntry : props.entrySet()) {
            String  key=propEntry.getKey();
            jgen.writeFieldName(key);
            // The field name is written first, so each branch writes only the string value. For
            // type, name and sub-type the value comes from the ResourceKey getters rather than
            // from the ObjectName property; other properties are copied verbatim.
            if (key.equals("type")) {
                jgen.writeString(value.getType());
            } else if (key.equals("name")) {
                jgen.writeString(value.getName());
            } else if (key.equals("sub-type")) {
                jgen.writeString(value.getSubType());
            } else {
                jgen.writeString(propEntry.getValue());
            }
        }
        jgen.writeEndObject();
    }
}
