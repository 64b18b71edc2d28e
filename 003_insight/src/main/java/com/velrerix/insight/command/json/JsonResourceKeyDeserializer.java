/*
 * Rebuilds a ResourceKey from a flat JSON object of string fields. It reads type, name and
 * sub-type directly, folds every other field into one parameter string, and passes all four to
 * ResourceKey.valueOf.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonResourceKeyDeserializer extends JsonDeserializer<ResourceKey> {
    /*
     * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
     */
    @Override
    public ResourceKey deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    	String	type=null;
    	String	name=null;
    	String	subtype=null;
    	String params=null;
    	
        // Assumes the parser starts on the object's START_OBJECT, so each nextToken here lands on
        // a field name until the closing brace.
        for (; jp.nextToken() != JsonToken.END_OBJECT; ) {
            String	fieldName=jp.getCurrentName();
            jp.nextToken(); // move to the value
            
            if (fieldName.equals("type"))
            	type = jp.getText();
            else if (fieldName.equals("name"))
            	name = jp.getText();
            else if (fieldName.equals("sub-type"))
            	subtype = jp.getText();
            else {
            	// Extra fields are joined in the order they arrive, so {"a":"1","b":"2"} gives
            	// "a=1,b=2"; with no extra fields params stays null.
            	if (params != null)
            		params += ",";
            	else
            		params = "";
            	params += fieldName + "=" + jp.getText();
            }
        }
        
        // Any of the three named fields that is absent is passed as null.
        return ResourceKey.valueOf(type, subtype, name, params);
    }
}
