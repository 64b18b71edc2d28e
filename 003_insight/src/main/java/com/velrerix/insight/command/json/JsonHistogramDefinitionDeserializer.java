/*
 * Rebuilds a HistogramDefinition from an object that names its class, as
 * JsonHistogramDefinitionSerializer writes it. The deserialize method scans the object's fields
 * for the class name, then getInstance loads that class and creates an instance. Any failure along
 * the way comes out as a StreamCorruptedException.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.histogram.HistogramDefinition;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class JsonHistogramDefinitionDeserializer extends JsonDeserializer<HistogramDefinition> {

    @Override
    public HistogramDefinition deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        String definitionClassName = null;
        // Reads each field name, then steps to its value. Fields other than
        // histogramDefinitionClass are passed over, so the result depends on that one field alone.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("histogramDefinitionClass".equals(fieldName)) {
                String fieldValue = jp.getText();
                // blow up if encountered more than once
                if (StringUtil.isEmpty(definitionClassName)) {
                    definitionClassName = fieldValue;
                } else {
                    throw new StreamCorruptedException("Multiple definition class names: " + definitionClassName
                            + " / " + fieldValue);
                }
            }
        }

        // Any error from getInstance, including a missing name or a class that cannot be used as a
        // HistogramDefinition, is rethrown as StreamCorruptedException carrying the original
        // exception's simple name and message.
        try {
            return getInstance(definitionClassName);
        } catch(Exception e) {
            throw new StreamCorruptedException("Failed (" + e.getClass().getSimpleName() + ")"
                    + " to get instance of " + definitionClassName
                    + ": " + e.getMessage());
        }
    }

    /**
     * For {"histogramDefinitionClass":"a.B"}, this loads a.B through the default class loader for
     * this class and asks ClassUtil for an instance of it as a HistogramDefinition.
     */
    HistogramDefinition getInstance(String definitionClassName) throws Exception {
        if (StringUtil.isEmpty(definitionClassName)) {
            throw new IllegalArgumentException("No definition class name provided");
        }

        ClassLoader cl = ClassUtil.getDefaultClassLoader(getClass());
        Class<?> clazz = ClassUtil.loadClassByName(cl, definitionClassName);
        return (HistogramDefinition) ClassUtil.getInstance(clazz, HistogramDefinition.class);
    }
}
