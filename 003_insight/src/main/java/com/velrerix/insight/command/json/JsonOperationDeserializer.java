/*
 * Rebuilds an Operation from a JSON object by walking parser tokens by hand. deserialize reads the
 * top-level fields type, label, sourceCodeLocation and properties, and passes the properties
 * object to deserializeOperationProperties, which writes each entry straight into the Operation. A
 * nested value is encoded as a one-field wrapper object whose single key, "properties" or "items",
 * says whether a map or a list follows. The map and list readers recurse into each other through
 * that wrapper. Each reader returns with the parser on the closing token of what it consumed, so
 * callers advance from there.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonDeserializerHelper;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;

public class JsonOperationDeserializer extends JsonDeserializerHelper<Operation> {
	/**
	 * Key of the one-field wrapper object that announces a nested map, as in {"params":
	 * {"properties": {...}}}.
	 */
	public static final String	EMBEDDED_MAP_PROP_NAME="properties";
	/**
	 * Key of the one-field wrapper that announces a nested list, as in {"args": {"items": [1,
	 * 2]}}.
	 */
	public static final String	EMBEDDED_LIST_PROP_NAME="items";
    public JsonOperationDeserializer ()
    {
    	super();
    }
	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
    public Operation deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The parser must already sit on the operation's START_OBJECT when this is called.
        JsonToken	token=jp.getCurrentToken();
        if (!JsonToken.START_OBJECT.equals(token))
            throw new JsonParseException("deserialze() missing start-object token: " + token, jp.getCurrentLocation());
        Operation	op=new Operation();
        OperationType optype=null;
        String label=null;
        SourceCodeLocation scloc=null;
        Map<String,?> props=null;
        // Each pass consumes one field name and then its value, and ends on the value's last
        // token, so the next nextToken lands on the following field or on END_OBJECT.
        for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
            String	fieldName=jp.getCurrentName();
            if (!JsonToken.FIELD_NAME.equals(token))
                throw new JsonParseException("deserialize() current token not a field name: " + token, jp.getCurrentLocation());
            // Moves onto the value so that the helper readers and skipChildren start from the
            // value token, not the name.
            token = jp.nextToken();
            if ("type".equals(fieldName)) {
            	optype = getObjectValue(jp, fieldName, OperationType.class, optype);
                op.type(optype);
            } else if ("label".equals(fieldName)) {
            	label = getStringValue(jp, fieldName, label);
                op.label(label);
            } else if ("sourceCodeLocation".equals(fieldName)) {
            	scloc = getObjectValue(jp, fieldName, SourceCodeLocation.class, scloc);
                op.sourceCodeLocation(scloc);
            } else if ("properties".equals(fieldName)) {
            	// The first properties field sets props, and even an empty properties object
            	// yields a non-null empty map, so a second properties field is rejected.
            	if (props != null)
            		throw new JsonParseException("deserialize() operation properties already set", jp.getCurrentLocation());
            	// Entries are stored into op as they are parsed; the returned map is kept here
            	// only for the check above.
            	props = deserializeOperationProperties(jp, op);
            	// TODO do something with the properties!!!!
            } else {
            	// Unknown fields are ignored: skipChildren jumps past a whole nested object or
            	// array, and on a scalar it leaves the parser in place so the loop's nextToken
            	// moves on.
            	jp.skipChildren();
            }
        }
        // Only the type is required; an operation without a label or source location is still
        // returned.
        if (optype == null)
        	throw new StreamCorruptedException("deserialize() - missing operation type");
        return op;
    }

	/**
	 * Reads a properties object whose START_OBJECT is the current token, as deserialize leaves it.
	 * Scalar values go into op through putAny, and wrapped values become maps or lists created on
	 * op under the field name and then filled by the recursive readers. Returns the entries keyed
	 * by name.
	 */
	protected Map<String, Object> deserializeOperationProperties(JsonParser jp, Operation op) throws IOException {
		JsonToken	token=jp.getCurrentToken();
        if (!JsonToken.START_OBJECT.equals(token))
            throw new JsonParseException("deserializeOperationProperties() missing start-object token: " + token, jp.getCurrentLocation());
        Object		value=null;
        Map<String,Object> properties=null;
        for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
            String	fieldName=jp.getCurrentName();
            if (!JsonToken.FIELD_NAME.equals(token))
                throw new JsonParseException("deserializeOperationProperties() current token not a field name: " + token, jp.getCurrentLocation());
            token = jp.nextToken();
            // A nested object is never read directly; it must be a wrapper whose first field
            // decides between map and list.
            if (JsonToken.START_OBJECT.equals(token)) {
            	token = jp.nextToken();
            	if (!JsonToken.FIELD_NAME.equals(token))
            		throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]" +
            									 " embedded object token not a field name: " + token, jp.getCurrentLocation());
            	String	embeddedName=jp.getCurrentName();
            	// The nested reader receives the container already created under fieldName, so it
            	// fills op in place.
            	if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName))
            		value = deserializeOperationMap(jp, op.createMap(fieldName));
            	else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName))
            		value = deserializeOperationList(jp, op.createList(fieldName));
            	else
            		throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]" +
            									 " unknown embedded object name: " + embeddedName, jp.getCurrentLocation());

            	// The nested reader stops on the inner END_OBJECT or END_ARRAY, so the next token
            	// must close the wrapper, and a wrapper with a second field fails here.
            	token = jp.nextToken();
            	if (!JsonToken.END_OBJECT.equals(token))
            		throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]" +
            									 " imbalanced embedded object (" + embeddedName + "): " + token, jp.getCurrentLocation());
            } else
            	op.putAny(fieldName, (value=getTyped(jp, jp.getText(), token)));
            // Created on the first entry; the TreeMap keeps names sorted.
            if (properties == null)
            	properties = new TreeMap<String,Object>();
            // A property name repeated in the same object throws, and the error reports both
            // values.
            Object	prev=properties.put(fieldName, value);
            if (prev != null)
                throw new JsonParseException("deserializeOperationProperties() multiple values for property=" + fieldName + ": current=" + value + ", previous=" + prev, jp.getCurrentLocation());
        }

        if (properties == null)
        	return Collections.emptyMap();
        return properties;
	}

	/**
	 * Fills map from a JSON object. Unlike deserializeOperationProperties it begins with
	 * nextToken, because callers leave the parser on the wrapper's "properties" field name.
	 * Returns the same map, with the parser on its END_OBJECT.
	 */
	protected OperationMap deserializeOperationMap(JsonParser jp, OperationMap map) throws IOException {
		JsonToken	token=jp.nextToken();
        if (!JsonToken.START_OBJECT.equals(token))
            throw new JsonParseException("deserializeOperationMap() missing start-object token: " + token, jp.getCurrentLocation());
        Object	value=null;
        for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
            String	fieldName=jp.getCurrentName();
            if (!JsonToken.FIELD_NAME.equals(token))
                throw new JsonParseException("deserializeOperationMap() current token not a field name: " + token, jp.getCurrentLocation());
            token = jp.nextToken();
            // Same wrapper rule as for top-level properties, with the child map or list created on
            // this map under fieldName.
            if (JsonToken.START_OBJECT.equals(token)) {
            	token = jp.nextToken();
            	if (!JsonToken.FIELD_NAME.equals(token))
            		throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]" +
            									 " embedded object token not a field name: " + token, jp.getCurrentLocation());
            	String	embeddedName=jp.getCurrentName();
            	if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName))
            		deserializeOperationMap(jp, map.createMap(fieldName));
            	else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName))
            		deserializeOperationList(jp, map.createList(fieldName));
            	else
            		throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]" +
            									 " unknown embedded object name: " + embeddedName, jp.getCurrentLocation());

            	token = jp.nextToken();
            	if (!JsonToken.END_OBJECT.equals(token))
            		throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]" +
            									 " imbalanced embedded object (" + embeddedName + "): " + token, jp.getCurrentLocation());
            } else {
            	value = getTyped(jp, jp.getText(), token);
            	// A duplicate name is found through a non-null existing entry, and this check is
            	// made only for scalar values.
            	Object	prev=map.get(fieldName);
                if (prev != null)
                    throw new JsonParseException("deserializeOperationMap() multiple values for property=" + fieldName + ": current=" + value + ", previous=" + prev, jp.getCurrentLocation());
                map.putAny(fieldName, value);
            }
        }

        return map;
	}

	/**
	 * Appends each array element to list in order, starting from the wrapper's "items" field name.
	 * For [1, {"properties": {"a": 2}}] it adds the scalar 1, then creates a child map on the list
	 * and fills it with a=2. Returns the same list, with the parser on its END_ARRAY.
	 */
	protected OperationList deserializeOperationList(JsonParser jp, OperationList list) throws IOException {
		JsonToken	token=jp.nextToken();
        if (!JsonToken.START_ARRAY.equals(token))
            throw new JsonParseException("deserializeOperationList() missing start-list token: " + token, jp.getCurrentLocation());
        Object	value=null;
        // Read before the loop because an element can span several tokens; an empty array exits at
        // once.
        token=jp.nextToken();
        int	index=0;
        while (token != JsonToken.END_ARRAY) {
            if (JsonToken.START_OBJECT.equals(token)) {
            	token = jp.nextToken();
            	if (!JsonToken.FIELD_NAME.equals(token))
            		throw new JsonParseException("deserializeOperationList()[" + index + "]" +
            									 " embedded object token not a field name: " + token, jp.getCurrentLocation());
            	String	embeddedName=jp.getCurrentName();
            	if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName))
            		deserializeOperationMap(jp, list.createMap());
            	else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName))
            		deserializeOperationList(jp, list.createList());
            	else
            		throw new JsonParseException("deserializeOperationList()[" + index + "]" +
            									 " unknown embedded object name: " + embeddedName, jp.getCurrentLocation());

            	token = jp.nextToken();
            	if (!JsonToken.END_OBJECT.equals(token))
            		throw new JsonParseException("deserializeOperationList()[" + index + "]" +
            									 " imbalanced embedded object (" + embeddedName + "): " + token, jp.getCurrentLocation());
            } else {
            	value = getTyped(jp, jp.getText(), token);
                list.addAny(value);
            }

            // Moves past the element's last token, which for a wrapper is the END_OBJECT checked
            // above.
            token=jp.nextToken();
            // index is used only to name the element in error messages.
            index++;
        }

        return list;
	}
}
