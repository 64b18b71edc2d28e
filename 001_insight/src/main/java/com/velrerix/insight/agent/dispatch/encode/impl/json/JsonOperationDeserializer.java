/*
 * Rebuilds an Operation from JSON: the type, label, sourceCodeLocation and properties fields are
 * read, any other field is skipped, and a missing type fails. Each property value is either a
 * scalar, typed by getTyped from its token, or a wrapper object with one member: properties for a
 * nested map, or items for a nested list. deserializeOperationProperties, deserializeOperationMap
 * and deserializeOperationList recurse through such wrappers to any depth. The map and list
 * readers are entered on the wrapper's member name, advance to the opening token themselves and
 * return on the closing one, after which the caller must find the wrapper's END_OBJECT.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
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

public class JsonOperationDeserializer extends JsonDeserializerHelper<Operation> {
	/**
	 * For example, {"a":1,"b":{"items":[2,{"properties":{"c":"x"}}]}} gives a Long a=1 and a list
	 * b holding Long 2 and a map with c="x". The map name is also the top-level field that holds
	 * the operation's properties.
	 */
	public static final String	EMBEDDED_MAP_PROP_NAME="properties", EMBEDDED_LIST_PROP_NAME="items";

	public JsonOperationDeserializer() {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public Operation deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// The parser must already be on the object's opening token when this is called.
		JsonToken	token=jp.getCurrentToken();
		if (!JsonToken.START_OBJECT.equals(token)) {
			throw new JsonParseException("deserialze() missing start-object token: " + token, jp.getCurrentLocation());
		}
		
		Operation						op=new Operation();
		OperationType					opType=null;
		String							label=null;
		SourceCodeLocation				scl=null;
		Map<String,? extends Object>	props=null;
		// Each pass starts on a field name and moves to its value. Every branch must leave the
		// parser on the value's last token, so that the next step reaches another field name or
		// END_OBJECT.
		for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
			String	fieldName=jp.getCurrentName();
			if (!JsonToken.FIELD_NAME.equals(token)) {
				throw new JsonParseException("deserialize() current token not a field name: " + token, jp.getCurrentLocation());
			}
			
			token = jp.nextToken();	// next token is value (or start of object)
			if ("type".equals(fieldName)) {
				// The type value is an object whose name member gives the OperationType, so
				// {"name":"x"} becomes OperationType.valueOf("x"). Reading it as a tree consumes
				// the whole object, and getNewValue rejects a second type field.
				opType = getNewValue(fieldName, opType, OperationType.valueOf(jp.readValueAsTree().get("name").getTextValue()));
				op.type(opType);
			} else if ("label".equals(fieldName)) {
				label = getStringValue(jp, fieldName, label);
				op.label(label);
			} else if ("sourceCodeLocation".equals(fieldName)) {
				scl = getObjectValue(jp, fieldName, SourceCodeLocation.class, scl);
				op.sourceCodeLocation(scl);
			} else if (EMBEDDED_MAP_PROP_NAME.equals(fieldName)) {
				// A second properties field is rejected here directly rather than through
				// getNewValue.
				if (props != null) {
					throw new JsonParseException("deserialize() operation properties already set", jp.getCurrentLocation());
				}
				props = deserializeOperationProperties(jp, op);
			} else {
				// skipChildren passes over a whole object or array; on a scalar it leaves the
				// parser where it is.
				jp.skipChildren();
			}
		}
		
		// Only the type is required; label, location and properties may all be absent.
		if (opType == null) {
			throw new StreamCorruptedException("deserialize() - missing operation type");
		}
		
		return op;
	}
	
	/**
	 * Entered on the START_OBJECT of the properties value. Values go into the Operation through
	 * createMap, createList and putAny. The returned TreeMap records each name only to catch
	 * duplicates, and an empty object gives an empty map.
	 */
	protected Map<String,Object> deserializeOperationProperties (JsonParser jp, Operation op)
				throws IOException {
		JsonToken	token=jp.getCurrentToken();
		if (!JsonToken.START_OBJECT.equals(token)) {
			throw new JsonParseException("deserializeOperationProperties() missing start-object token: " + token, jp.getCurrentLocation());
		}
		
		Map<String,Object>	properties=null;
		for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
			String	fieldName=jp.getCurrentName();
			if (!JsonToken.FIELD_NAME.equals(token)) {
				throw new JsonParseException("deserializeOperationProperties() current token not a field name: " + token, jp.getCurrentLocation());
			}
			
			Object	value;
			token = jp.nextToken();	// next token is value (or start of object)
			if (JsonToken.START_OBJECT.equals(token)) {
				// A wrapper object must begin with its single member name.
				token = jp.nextToken();
				if (!JsonToken.FIELD_NAME.equals(token)) {
					throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]"
							  + " embedded object token not a field name: " + token,
							  jp.getCurrentLocation());
				}
				
				String	embeddedName=jp.getCurrentName();
				if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName)) {
					value = deserializeOperationMap(jp, op.createMap(fieldName));
				} else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName)) {
					value = deserializeOperationList(jp, op.createList(fieldName));
				} else {
					throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]"
							  + " unknown embedded object name: " + embeddedName,
							  jp.getCurrentLocation());
				}
				
				// consume the end-of-object token
				token = jp.nextToken();
				if (!JsonToken.END_OBJECT.equals(token)) {
					throw new JsonParseException("deserializeOperationProperties()[" + fieldName + "]"
							  + " imbalanced embedded object (" + embeddedName + "): " + token,
							  jp.getCurrentLocation());
				}
			} else {
				// A scalar is stored on the operation; for example, VALUE_NUMBER_INT with text 7
				// becomes Long 7.
				value = getTyped(jp, jp.getText(), token);
				op.putAny(fieldName, value);
			}
			
			if (properties == null) {
				properties = new TreeMap<String,Object>();
			}
			// TreeMap.put returns the earlier value for the name, so a non-null result means the
			// name was already seen.
			Object	prevValue=properties.put(fieldName, value);
			if (prevValue != null) {
				throw new JsonParseException("deserializeOperationProperties() multiple values for property=" + fieldName
											+ ": current=" + value
											+ ", previous=" + prevValue,
											jp.getCurrentLocation());
			}
		}
		
		if (properties == null) {
			return Collections.emptyMap();
		}
		
		return properties;
	}
	
	/**
	 * Entered on the wrapper's properties name. Reads the object that follows into map and returns
	 * with the parser on that object's END_OBJECT.
	 */
	protected OperationMap deserializeOperationMap (JsonParser jp, OperationMap map) throws IOException {
		JsonToken	token=jp.nextToken();
		if (!JsonToken.START_OBJECT.equals(token)) {
			throw new JsonParseException("deserializeOperationMap() missing start-object token: " + token, jp.getCurrentLocation());
		}
		
		for (token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
			String	fieldName=jp.getCurrentName();
			if (!JsonToken.FIELD_NAME.equals(token)) {
				throw new JsonParseException("deserializeOperationMap() current token not a field name: " + token, jp.getCurrentLocation());
			}
			
			token = jp.nextToken();	// next token is value (or start of object)
			if (JsonToken.START_OBJECT.equals(token)) {
				token = jp.nextToken();
				if (!JsonToken.FIELD_NAME.equals(token)) {
					throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]"
							  + " embedded object token not a field name: " + token,
							  jp.getCurrentLocation());
				}
				
				String	embeddedName=jp.getCurrentName();
				if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName)) {
					// Nested values recurse with a child created under the field name, and each
					// level needs its own wrapper object.
					deserializeOperationMap(jp, map.createMap(fieldName));
				} else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName)) {
					deserializeOperationList(jp, map.createList(fieldName));
				} else {
					throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]"
							  + " unknown embedded object name: " + embeddedName,
							  jp.getCurrentLocation());
				}
				
				// consume the end-of-object token
				token = jp.nextToken();
				if (!JsonToken.END_OBJECT.equals(token)) {
					throw new JsonParseException("deserializeOperationMap()[" + fieldName + "]"
							  + " imbalanced embedded object (" + embeddedName + "): " + token,
							  jp.getCurrentLocation());
				}
			} else {
				Object	value=getTyped(jp, jp.getText(), token);
				// Duplicate names are found by looking up the name before storing the value.
				Object	prevValue=map.get(fieldName);
				if (prevValue != null) {
					throw new JsonParseException("deserializeOperationMap() multiple values for property=" + fieldName
												+ ": current=" + value
												+ ", previous=" + prevValue,
												jp.getCurrentLocation());
				}
				map.putAny(fieldName, value);
			}
		}
		
		return map;
	}
	
	/**
	 * Entered on the wrapper's items name. Reads the array that follows into list and returns on
	 * its END_ARRAY.
	 */
	protected OperationList deserializeOperationList (JsonParser jp, OperationList list) throws IOException {
		JsonToken	token=jp.nextToken();
		if (!JsonToken.START_ARRAY.equals(token)) {
			throw new JsonParseException("deserializeOperationList() missing start-list token: " + token, jp.getCurrentLocation());
		}
		
		// Counts entries only for error messages. It rises in the loop update, so the first entry
		// is 0.
		int	index=0;	// current array entry
		for (token=jp.nextToken(); token != JsonToken.END_ARRAY; token=jp.nextToken(), index++) {
			if (JsonToken.START_OBJECT.equals(token)) {
				token = jp.nextToken();
				if (!JsonToken.FIELD_NAME.equals(token)) {
					throw new JsonParseException("deserializeOperationList()[" + index + "]"
							  + " embedded object token not a field name: " + token,
							  jp.getCurrentLocation());
				}
				
				String	embeddedName=jp.getCurrentName();
				if (EMBEDDED_MAP_PROP_NAME.equals(embeddedName)) {
					// Nested maps and lists are appended as new entries, so the JSON array order
					// is kept.
					deserializeOperationMap(jp, list.createMap());
				} else if (EMBEDDED_LIST_PROP_NAME.equals(embeddedName)) {
					deserializeOperationList(jp, list.createList());
				} else {
					throw new JsonParseException("deserializeOperationList()[" + index + "]"
							  + " unknown embedded object name: " + embeddedName,
							  jp.getCurrentLocation());
				}
				
				// consume the end-of-object token
				token = jp.nextToken();
				if (!JsonToken.END_OBJECT.equals(token)) {
					throw new JsonParseException("deserializeOperationList()[" + index + "]"
							  + " imbalanced embedded object (" + embeddedName + "): " + token,
							  jp.getCurrentLocation());
				}
			} else {
				// Scalars are appended in array order, typed by their token as in getTyped.
				Object	value=getTyped(jp, jp.getText(), token);
				list.addAny(value);
			}
		}
		
		return list;
	}
}
