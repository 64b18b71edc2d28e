/*
 * Reads a ResourceKey from a flat JSON object. The type, name and sub-type members are taken out
 * on their own, and all other members are joined into an ObjectName-style parameter string.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;

import javax.management.ObjectName;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonResourceKeyDeserializer extends JsonDeserializer<ResourceKey> {

    @Override
    public ResourceKey deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String type = null;
        String name = null;
        String subtype = null;
        String params = null;

        // Entered at the object's start; each pass moves to a field name and then to its value,
        // until the closing brace.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            // property
            if (fieldName.equals("type")) {
                type = jp.getText();
            } else if (fieldName.equals("name")) {
                name = jp.getText();
            } else if (fieldName.equals("sub-type")) {
                subtype = jp.getText();
            } else {
                // Extra fields are joined in input order as key=quoted value, separated by commas:
                // {"type":"T","host":"h","port":"80"} gives host="h",port="80". With no extra
                // fields, params stays null.
                if (params != null){
                    params += ",";
                }else{
                    params = "";
                }
                params += fieldName + "=" + ObjectName.quote(jp.getText());
            }
        }

        return ResourceKey.valueOf(type, subtype, name, params);
    }
}
