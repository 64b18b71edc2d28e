/*
 * Writes an object as a JSON object with one field per entry of the ReflectiveSerializationContext
 * field map, reading each value reflectively. Collections become JSON arrays written element by
 * element, nulls become JSON null fields, and other values go to writeObjectField. Each step is a
 * protected method, so a subclass can change how one field, a simple value or a collection is
 * written.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Uses reflection to perform the serialization of objects that have an empty
 * constructor and non-final fields that hold string/primitive/boolean/object/collection values
 */
public abstract class ReflectiveCollectionDataSerializer<T> extends JsonSerializer<T> {
    protected final ReflectiveSerializationContext<T>    context;
    /**
     * Fixed at construction. The context's map is a case-insensitive TreeMap, so fields are
     * written in case-insensitive name order, not declaration order.
     */
    protected final Set<? extends Map.Entry<String,Field>> fieldEntries;
    protected ReflectiveCollectionDataSerializer (Class<T> clazz) {
        super();
        
        context = createReflectiveContext(clazz);
        fieldEntries = Collections.unmodifiableSet(context.getFieldsMap().entrySet());
    }

    protected ReflectiveSerializationContext<T> createReflectiveContext(Class<T> clazz) {
        return new ReflectiveSerializationContext<T>(clazz);
    }

    @Override
    public void serialize (T value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        for (Map.Entry<String, Field> fe : fieldEntries) {
            writeField(value, jgen, fe.getKey(), fe.getValue());
        }
        jgen.writeEndObject();
    }
    
    /**
     * IOExceptions from the generator pass through. field.get can throw IllegalAccessException;
     * that and any other non-IO failure are rethrown as StreamCorruptedException naming the class
     * and field.
     */
    protected void writeField (T value, JsonGenerator jgen, String fieldName, Field field) throws IOException, JsonProcessingException {
        try {
            writeFieldValue(value, jgen, fieldName, field.get(value));
        } catch(Exception e) {
            if (e instanceof IOException)
                throw (IOException) e;
            throw new StreamCorruptedException("Failed (" + e.getClass().getSimpleName() + ")"
                                             + " to write " + context.getDataType().getSimpleName() + "#" + fieldName + " value"
                                             + ": " + e.getMessage());
        }
    }

    protected void writeFieldValue (T value, JsonGenerator jgen, String fieldName, Object fieldValue) throws IOException, JsonProcessingException {
        // The check is made on the runtime value, so a field declared as Object that holds a List
        // still becomes an array. A null is not a Collection and goes to writeSimpleField.
        if (fieldValue instanceof Collection) {
            writeCollectionField(value, jgen, fieldName, (Collection<?>) fieldValue);
        } else {
            writeSimpleField(value, jgen, fieldName, fieldValue);
        }
    }

    protected void writeSimpleField (T value, JsonGenerator jgen, String fieldName, Object fieldValue) throws IOException, JsonProcessingException {
        if (fieldValue == null) {
            // The field name is still written, with a JSON null, so the reflective reader sees it
            // and sets the field to null.
            jgen.writeNullField(fieldName);
        } else {
            jgen.writeObjectField(fieldName, fieldValue);
        }
    }
    
    protected void writeCollectionField (T value, JsonGenerator jgen, String fieldName, Collection<?> valsList) throws IOException, JsonProcessingException {
        jgen.writeArrayFieldStart(fieldName);
            // Each element, null included, goes through writeObject.
            for (Object v : valsList) {
                jgen.writeObject(v);
            }
        jgen.writeEndArray();
    }
}
