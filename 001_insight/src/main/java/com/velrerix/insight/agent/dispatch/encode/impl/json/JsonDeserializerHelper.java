/*
 * Helpers for hand-written Jackson deserializers that read fields one token at a time. Each typed
 * getter passes its parsed value through getNewValue along with the field's value so far, so a
 * field that appears twice in one object fails the stream instead of overwriting the first value.
 * readObjectsList and getNextObjectValue advance the parser themselves. getStringValue,
 * getLongValue, getBooleanValue and getObjectValue read the token the caller has already reached.
 * getTyped turns a scalar token into a Long, Double, Boolean, String or null, chosen by the kind
 * of token.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.JsonDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public abstract class JsonDeserializerHelper<T> extends JsonDeserializer<T> {
	protected JsonDeserializerHelper() {
        super();
    }

    /**
     * The parser must already sit on the value, not on its field name, since the current token's
     * text is what is read.
     */
    protected String getStringValue (JsonParser jp, String fieldName, String curValue)
			throws IOException {
		return getNewValue(fieldName, curValue, jp.getText());
	}
	
	protected Long getLongValue (JsonParser jp, String fieldName, Long curValue)
			throws IOException {
		return getNewValue(fieldName, curValue, Long.valueOf(jp.getLongValue()));
	}
	
	protected Boolean getBooleanValue (JsonParser jp, String fieldName, Boolean curValue)
			throws IOException {
		return getNewValue(fieldName, curValue, Boolean.valueOf(jp.getBooleanValue()));
	}
	
	/**
	 * The parser must sit on START_ARRAY, and each element must be an object. readValueAs binds
	 * the element and leaves the parser on its END_OBJECT, so the next nextToken reaches the
	 * following element or END_ARRAY. A non-object element or a null binding throws. An empty
	 * array gives an empty list rather than null, so a repeated array field is still caught by
	 * getNewValue.
	 */
	protected <V> Collection<V> readObjectsList (JsonParser jp, String fieldName, Class<V> valueType, Collection<V> curValue)
			throws IOException {
		Collection<V>	result=null;
		for (JsonToken token=jp.nextToken(); token != JsonToken.END_ARRAY; token=jp.nextToken()) {
			if (token != JsonToken.START_OBJECT) {
				throw new StreamCorruptedException("readObjectsList(" + fieldName + ")[" + valueType.getSimpleName() + "] unexpected token: " + token);
			}
			
			V	member=jp.readValueAs(valueType);
			if (member == null) {
				throw new StreamCorruptedException("readObjectsList(" + fieldName + ")[" + valueType.getSimpleName() + "] null member value");
			}
			
			if (result == null) {
				result = new LinkedList<V>();
			}
			result.add(member);
		}
		
		if (result == null) {
			result = Collections.emptyList();
		}
		
		return getNewValue(fieldName, curValue, result);
	}
	
	/**
	 * Unlike getObjectValue, this advances one token first, for callers still on the field name.
	 * Anything other than START_OBJECT there throws with the parser location.
	 */
	protected <V> V getNextObjectValue (JsonParser jp, String fieldName, Class<V> valueType, V curValue)
			throws IOException {
		JsonToken	token=jp.nextToken();
		if (!JsonToken.START_OBJECT.equals(token)) {
			throw new JsonParseException("getNextObjectValue(" + fieldName + ")[" + valueType.getSimpleName() + "]: not start-of-object token: " + token, jp.getCurrentLocation());
		}
		
		return getObjectValue(jp, fieldName, valueType, curValue);
	}
	
	protected <V> V getObjectValue (JsonParser jp, String fieldName, Class<V> valueType, V curValue)
			throws IOException {
		return getNewValue(fieldName, curValue, jp.readValueAs(valueType));
	}
	
	/**
	 * Enforces single assignment: callers pass the value read so far for the field, which is null
	 * the first time. For example, a second label field arrives with curValue already set from the
	 * first, so this throws StreamCorruptedException instead of returning the new value.
	 */
	protected <V> V getNewValue (String fieldName, V curValue, V newValue)
			throws IOException {
		if (curValue != null) {
			throw new StreamCorruptedException("getStringValue(" + fieldName + ")"
											 + " multiple values: " + curValue + " and " + newValue);
		}
		
		return newValue;
	}
	
    /**
     * Reads the current token both as text and as a token kind, then converts it. Runtime
     * exceptions from the conversion are rethrown as JsonParseException carrying the field name,
     * the text and the parser location.
     */
    protected Serializable getTyped(JsonParser jp) throws IOException {
        String fieldName=jp.getCurrentName();
        JsonToken fieldToken=jp.getCurrentToken();
        String fieldValue=getStringValue(jp, fieldName, null);
        try {
            return getTyped(jp, fieldValue, fieldToken);
        } catch(RuntimeException e) {
            throw new JsonParseException("Bad conversion type for " + fieldName + "=" + fieldValue + ": " + e.getMessage(), jp.getCurrentLocation(), e);
        }
    }

    protected Serializable getTyped(JsonParser jp, String value, JsonToken hintValue) throws IOException {
        if ((value == null) || (hintValue == null)) {
            throw new JsonParseException("getTyped(" + hintValue + ")[" + value + "] Null(s) not allowed", jp.getCurrentLocation());
        }

        // The token kind, not the text, decides the Java type, and numbers come from the parser's
        // own numeric value. For example, 42 with VALUE_NUMBER_INT gives Long 42, and 1.5 with
        // VALUE_NUMBER_FLOAT gives Double 1.5.
        switch(hintValue) {
            case VALUE_NUMBER_INT:
                return Long.valueOf(jp.getLongValue());
            case VALUE_NUMBER_FLOAT:
                return Double.valueOf(jp.getDoubleValue());
            case VALUE_TRUE:
                // The text must agree with the token kind, compared without regard to case.
                if (!"true".equalsIgnoreCase(value)) {
                    throw new JsonParseException("getTyped(" + hintValue + ")[" + value + "] Not the TRUE string though token says so", jp.getCurrentLocation());
                }
                return Boolean.TRUE;
            case VALUE_FALSE:
                if (!"false".equalsIgnoreCase(value)) {
                    throw new JsonParseException("getTyped(" + hintValue + ")[" + value + "] Not the FALSE string though token says so", jp.getCurrentLocation());
                }
                return Boolean.FALSE;
            case VALUE_STRING:
                return value;
            case VALUE_NULL:
                return null;
            // Structural tokens such as START_OBJECT or START_ARRAY are not scalars and are
            // rejected here.
            default:
                throw new JsonParseException("getTyped(" + value + ")[" + hintValue + "] unexpected token", jp.getCurrentLocation());
        }
    }
}
