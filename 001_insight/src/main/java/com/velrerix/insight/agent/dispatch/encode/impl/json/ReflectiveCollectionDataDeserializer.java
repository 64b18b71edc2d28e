/*
 * Builds an object from a JSON object: it creates the instance through the no-argument
 * constructor, sets each named field reflectively, then returns whatever the subclass's
 * validateResult gives back. The ReflectiveSerializationContext, built once in the constructor,
 * supplies the instance and the field lookup. resolveFieldValue turns the current token into a
 * value matching the field's declared type. Non-IO failures while creating the instance or setting
 * a field are rethrown as StreamCorruptedException naming the class and field.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;

/**
 * Uses reflection to perform the de-serialization of objects that have an empty
 * constructor and non-final fields that can be set with string/primitive/boolean/object values
 */
public abstract class ReflectiveCollectionDataDeserializer<T> extends JsonDeserializerHelper<T> {
    /**
     * Built through createReflectiveContext, which a subclass may override. That override runs
     * from this constructor, before the subclass's own constructor body.
     */
    protected final ReflectiveSerializationContext<T>    context;
    protected ReflectiveCollectionDataDeserializer (Class<T> clazz) {
        super();
        context = createReflectiveContext(clazz);
    }

    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        T   result=null;
        try {
            // The instance exists before any token is read, so fields absent from the stream keep
            // whatever the no-argument constructor set.
            result = context.newInstance();
        } catch(Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new StreamCorruptedException("Failed (" + e.getClass().getSimpleName() + ")"
                                             + " to instantiate " + context.getDataType().getSimpleName()
                                             + ": " + e.getMessage());
            
        }

        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String  fieldName=jp.getCurrentName();
            // The context keys fields in a case-insensitive map, so the lookup ignores case. A
            // name with no field stops the read rather than being skipped.
            Field   field=context.getField(fieldName);
            if (field == null) {
                throw new StreamCorruptedException("Unknown field name (" + fieldName + ") in " + context.getDataType().getSimpleName());
            }
            // Advances from the field name to its value token before the value is resolved.
            jp.nextToken();
            Object  value=resolveFieldValue(jp, fieldName, field.getType());
            try {
                // A null for a primitive field makes Field.set throw IllegalArgumentException,
                // which surfaces as StreamCorruptedException.
                field.set(result, value);
            } catch(Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new StreamCorruptedException("Failed (" + e.getClass().getSimpleName() + ")"
                                                 + " to set " + context.getDataType().getSimpleName() + "#" + fieldName
                                                 + ": " + e.getMessage());
            }
        }
        
        return validateResult(result);
    }

    protected ReflectiveSerializationContext<T> createReflectiveContext(Class<T> clazz) {
        return new ReflectiveSerializationContext<T>(clazz);
    }

    /**
     * Subclass hook that checks or replaces the filled instance; its return value is what
     * deserialize returns.
     */
    protected abstract T validateResult (T result) throws IOException;

    protected Object resolveFieldValue (JsonParser jp, String fieldName, Class<?> fieldType) throws IOException {
        // A JSON null gives null for every field type, primitives included.
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }

        // Primitive and boxed forms share one branch each; the value is autoboxed here and unboxed
        // by Field.set for primitive fields.
        if ((Long.class == fieldType) || (Long.TYPE == fieldType)) {
            return jp.getLongValue();
        }

        if ((Integer.class == fieldType) || (Integer.TYPE == fieldType)) {
            return jp.getIntValue();
        }

        if ((Boolean.class == fieldType) || (Boolean.TYPE == fieldType)) {
            return jp.getBooleanValue();
        }

        if (String.class == fieldType) {
            return jp.getText();
        }

        // Any other type, such as a nested bean or a collection, is delegated to the parser's
        // codec through readValueAs.
        return jp.readValueAs(fieldType);
    }
}
