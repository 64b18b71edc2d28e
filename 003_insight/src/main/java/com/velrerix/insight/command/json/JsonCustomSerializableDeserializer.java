/*
 * Reads any value declared as Serializable through the getTyped lookup of JsonDeserializerHelper,
 * so the helper, not Jackson's default binding for the declared type, picks the concrete value.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonDeserializerHelper;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

public class JsonCustomSerializableDeserializer extends JsonDeserializerHelper<Serializable> {

    @Override
    public Serializable deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return getTyped(jp);
    }


}
