/*
 * Rebuilds a Frame from JSON as a SimpleFrame, then repairs what plain field binding leaves
 * behind. Children get their parent link, and the operation's nested objects become Operation map
 * and list types.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.SimpleFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonCustomFrameDeserializer extends JsonDeserializer<Frame> {

    @Override
    public Frame deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // readValueAs uses the parser's configured mapper, so each child Frame also passes through
        // this deserializer and has its own children linked before this call returns.
        SimpleFrame frame = jp.readValueAs(SimpleFrame.class);

        // must set any parent correctly
        if (frame.getChildren() != null){
            for (Frame child : frame.getChildren()) {
                // The JSON carries no back-reference to the parent, so it is set here; only
                // SimpleFrame children receive it.
                if (child instanceof SimpleFrame){
                    ((SimpleFrame)child).setParent(frame);
                }
            }
        }

        // nested maps and lists come back as plain collections and must become operation types
        convertCollectionsToOperationTypes(frame.getOperation());

        return frame;
    }

    public Operation convertCollectionsToOperationTypes(Operation op) {
        for (String key : op.keySet()) {
            // A LinkedHashMap value is a JSON object that Jackson left untyped; other values stay
            // as read. Only the operation's top-level entries are examined here.
            if (LinkedHashMap.class.isAssignableFrom(op.get(key).getClass())) {

                // An object with a properties member becomes an OperationMap under the same key.
                // Non-String keys are skipped, and the values go to putAny as they are.
                LinkedHashMap objMap = (LinkedHashMap) ((Map) op.get(key)).get("properties");
                if (objMap != null) {
                    OperationMap opMap = op.createMap(key);

                    for (Object propKey : objMap.keySet()) {
                        if (propKey.getClass().isAssignableFrom(String.class)) {
                            opMap.putAny((String) propKey, objMap.get(propKey));
                        }
                    }
                }

                else {
                    // Any other object is read as a list: for example, {"args": {"items": [1,
                    // "a"]}} becomes an OperationList under args holding 1 and "a".
                    ArrayList objList = (ArrayList) ((Map) op.get(key)).get("items");

                    OperationList opList = op.createList(key);

                    for (Object prop : objList) {
                        opList.addAny(prop);
                    }

                }
            }
        }
        return op;
    }
}
