/*
 * Writes a ResourceKey as a flat JSON object with one string member for each key property of its
 * ObjectName, which is the shape JsonResourceKeyDeserializer reads.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;
import java.util.Map;

import javax.management.ObjectName;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonResourceKeySerializer extends JsonSerializer<ResourceKey> {
    @Override
    public void serialize(ResourceKey value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        Map<String,String> props = value.getObjectName().getKeyPropertyList();

        // Member order follows the iteration order of the key property map, not the order in the
        // ObjectName text.
        for (String key : props.keySet()) {
            jgen.writeFieldName(key);
            if (key.equals("type")){
                jgen.writeString(value.getType());

            }else if (key.equals("name")){
                jgen.writeString(value.getName());
            }else if (key.equals("sub-type")){
                jgen.writeString(value.getSubType());
            }else{
                // Other properties are held quoted in the ObjectName and written unquoted; the
                // deserializer quotes them again when it reads them.
                jgen.writeString(ObjectName.unquote(props.get(key)));
            }
        }

        jgen.writeEndObject();
    }
}
