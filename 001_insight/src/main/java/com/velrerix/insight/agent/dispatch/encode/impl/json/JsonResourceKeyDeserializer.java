/*
 * Reads a JSON object into a ResourceKey. The type, name and sub-type fields are taken as they
 * are, and every other field is folded into one comma-separated key=value string that is passed as
 * the parameters.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;

public class JsonResourceKeyDeserializer extends JsonDeserializer<ResourceKey> {
    public JsonResourceKeyDeserializer() {
        super();
    }

    @Override
    public ResourceKey deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Each of these stays null when its field is absent, and it reaches ResourceKey.valueOf as
        // null.
        String type = null, name = null, subtype = null;
        StringBuilder params = null;
        // Each pass moves to a field name and then to its value; the loop ends at the object's
        // closing brace.
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (fieldName.equals("type")) {
                type = jp.getText();
            } else if (fieldName.equals("name")) {
                name = jp.getText();
            } else if (fieldName.equals("sub-type")) {
                subtype = jp.getText();
            } else {
                String value = jp.getText();
                if (params == null) {
                    // The buffer is sized for the first pair only; for example, field port with
                    // value 80 gives 4+1+2=7.
                    params = new StringBuilder(fieldName.length() + 1 + value.length());
                } else {
                    params.append(',');
                }

                params.append(fieldName).append('=').append(value);
            }
        }
        
        // Extra fields a=1 then b=2 produce "a=1,b=2"; with no extra fields, null is passed
        // instead of an empty string.
        return ResourceKey.valueOf(type, subtype, name, (params == null) ? null : params.toString());
    }
}
