/*
 * Rebuilds a JsonMessageWrapper from a JSON object whose "dataType" field names a class and whose
 * "dataValue" field holds that class's JSON form. The parser's tokens are walked in order, the
 * name is resolved through resolveDataType, and the parser binds the value to the resolved class.
 * Resolved classes are cached in a map shared by all calls on this instance, guarded by
 * synchronizing on it.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Map;
import java.util.TreeMap;

public class JsonMessageWrapperDeserializer extends JsonDeserializer<JsonMessageWrapper> {
    /**
     * The package of the types that messages carry - a data type outside it is refused unloaded
     */
    public static final String MESSAGE_TYPES_PACKAGE="com.velrerix.insight.";
    /**
     * Cache from class name to loaded class; TreeMap is not thread-safe, so every access locks on
     * the map.
     */
    private final Map<String,Class<?>> wrappedClasses=new TreeMap<String,Class<?>>();
	public JsonMessageWrapperDeserializer() {
		super();
	}

	/*
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public JsonMessageWrapper deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		Serializable	data=null;
		String			fieldName;
		for (JsonToken token=jp.nextToken(); token != JsonToken.END_OBJECT; token=jp.nextToken()) {
			fieldName = jp.getCurrentName();
			// Only one dataType/dataValue pair is accepted; any field that follows the bound value
			// fails here.
			if (data != null) {
				throw new StreamCorruptedException("Data already retrieved on field: " + fieldName);
			}
			
			if (!"dataType".equals(fieldName)) {
				throw new StreamCorruptedException("Unknown wrapper field: " + fieldName);
			}
			
			token = jp.nextToken();
			String	dataType=jp.getText();
			Class<?>	clazz;
			try {
				clazz = resolveDataType(dataType);
			} catch(Exception e) {
				// IOException subclasses, such as the StreamCorruptedException thrown by
				// resolveDataType, pass through unchanged; other failures are wrapped with their
				// type and message.
				if (e instanceof IOException) {
					throw (IOException) e;
				}

				throw new StreamCorruptedException("Failed (" + e.getClass().getSimpleName() + ")"
											     + " to resolve " + dataType
											     + ": " + e.getMessage());
			}
			
			token = jp.nextToken();
			fieldName = jp.getCurrentName();
			if (!"dataValue".equals(fieldName)) {
				throw new StreamCorruptedException("No data value field: " + fieldName);
			}
			
			token = jp.nextToken();
			// readValueAs consumes the whole value, so the loop's next token is END_OBJECT or a
			// further field.
			data = (Serializable) jp.readValueAs(clazz);
		}
		
		if (data == null) {
			throw new StreamCorruptedException("No wrapped data extracted");
		}
		
		return new JsonMessageWrapper(data);
	}

    protected Class<?> resolveDataType (String dataType) throws Exception {
        if (StringUtil.isEmpty(dataType)) {
            throw new IllegalArgumentException("No data type specified");
        }
        
        // Refuses names without a dot or starting with one, e.g. "int" gives index -1.
        if (dataType.indexOf('.') <= 0) {
            throw new IllegalStateException("Primitive types N/A: " + dataType);
        }
        if (!dataType.startsWith(MESSAGE_TYPES_PACKAGE)) {
            throw new StreamCorruptedException("Not a message data type: " + dataType);
        }
        
        Class<?>    clazz;
        synchronized(wrappedClasses) {
            if ((clazz=wrappedClasses.get(dataType)) != null) {
                return clazz;
            }
        }
        
        // The lock is not held while loading, so two threads may load the same name; the later put
        // just replaces the entry.
        ClassLoader    cl=ClassUtil.getDefaultClassLoader(getClass());
        clazz = ClassUtil.loadClassByName(cl, dataType);
        if (!Serializable.class.isAssignableFrom(clazz)) {
            throw new StreamCorruptedException("Non-serializable data type: " + dataType);
        }
        synchronized(wrappedClasses) {
            wrappedClasses.put(dataType, clazz);
        }
        
        return clazz;
    }
}
