/*
 * Writes a ResourceKey as a flat JSON object with one string field for each key property of its
 * object name, in the order that property map iterates.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonResourceKeySerializer extends JsonSerializer<ResourceKey> {
    /*
     * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object, org.codehaus.jackson.JsonGenerator, org.codehaus.jackson.map.SerializerProvider)
     */
    @Override
    public void serialize (ResourceKey value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
    	jgen.writeStartObject();
    	Map<String,String>	props=value.getObjectName().getKeyPropertyList();
    	for (String key : props.keySet()) {
    		jgen.writeFieldName(key);
    		// The type, name and sub-type fields take their values from the key's own getters.
    		// Every other property is written as stored, and the deserializer folds those back
    		// into its parameter string.
    		if (key.equals("type"))
    			jgen.writeString(value.getType());
    		else if (key.equals("name"))
    			jgen.writeString(value.getName());
    		else if (key.equals("sub-type"))
    			jgen.writeString(value.getSubType());
    		else
    			jgen.writeString(props.get(key));
    	}
        jgen.writeEndObject();
    }
}
