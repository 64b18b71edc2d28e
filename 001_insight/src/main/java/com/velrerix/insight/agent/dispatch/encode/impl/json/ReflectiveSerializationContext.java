/*
 * Captures, for one class, a no-argument constructor and a map of its instance fields up the
 * superclass chain. Both are made accessible so the reflective serializer and deserializer can
 * create instances and read or set values. Fields are keyed by name in a case-insensitive map, so
 * lookups ignore case. Two fields whose names differ only in case make construction fail, as does
 * a field hidden by a same-named subclass field. Static and transient fields are left out, and a
 * final field also makes construction fail.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.util.ArrayUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds several important objects used during serialization/deserialization
 * of an object using reflective operations. This is mainly the default
 * constructor used to instantiate the object during deserialization, and
 * the set of fields that need to be re-visited reflectively during the
 * serialization/deserialization process - in any order
 */
public class ReflectiveSerializationContext<T> {
    private final Class<T>   dataType;
    private final Constructor<?>    ctorInstance;
    private final Map<String,Field> fieldsMap;

    public ReflectiveSerializationContext (Class<T> clazz) {
        // Assigns and checks in one step, so dataType is never null after construction.
        if ((dataType=clazz) == null) {
            throw new IllegalStateException("No class instance provided");
        }

        if ((ctorInstance=resolveConstructor(clazz)) == null) {
            throw new IllegalStateException("No default constructor for " + clazz.getName());
        }
        // Made accessible so newInstance can also invoke a private no-argument constructor.
        if (!ctorInstance.isAccessible()) {
            ctorInstance.setAccessible(true);
        }
        
        // The case-insensitive TreeMap both orders the entries and makes lookups ignore case; for
        // example, getField("StartTime") finds a field named startTime.
        fieldsMap = Collections.unmodifiableMap(updateFieldsMap(clazz, new TreeMap<String,Field>(String.CASE_INSENSITIVE_ORDER)));
        
        if (MapUtil.size(fieldsMap) < 0) {
            throw new IllegalStateException("No active fields for " + clazz.getName());
        }
    }

    public final Class<T> getDataType() {
        return dataType;
    }
    
    public final Map<String, Field> getFieldsMap() {
        return fieldsMap;
    }
    
    /**
     * Returns null when no field matches, which the deserializer reports as an unknown field; a
     * null or empty name throws instead.
     */
    public Field getField (String fieldName) {
        if (StringUtil.isEmpty(fieldName)) {
            throw new IllegalArgumentException("No field name specified");
        }
        return fieldsMap.get(fieldName);
    }

    public T newInstance() throws Exception {
        // Reflection wraps any exception thrown by the constructor in InvocationTargetException.
        return dataType.cast(ctorInstance.newInstance(ArrayUtil.EMPTY_OBJECTS));
    }
    
    protected Constructor<?> resolveConstructor (Class<?> clazz) {
        // Takes the first declared constructor with no parameters, of any visibility; inherited
        // constructors are not declared here and so are never considered.
        for (Constructor<?> ctor : clazz.getDeclaredConstructors()) {
            Class<?>[]  params=ctor.getParameterTypes();
            int nParams=ArrayUtil.length(params);
            if (nParams <= 0) {
                return ctor;
            }
        }

        return null;
    }

    protected Map<String,Field> updateFieldsMap (Class<?> clazz, Map<String,Field> map) {
        for (Field field : clazz.getDeclaredFields()) {
            String  name=field.getName();
            int     mod=field.getModifiers();
            // Static and transient fields are skipped before the final check, so a static final
            // constant does not cause a failure.
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                continue;
            }
            
            // Every listed field may be set after construction by the deserializer, so a final
            // field is rejected here.
            if (Modifier.isFinal(mod)) {
                throw new IllegalStateException("Field " + name + " is final");
            }
            
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            
            // The subclass is visited first. put returns an earlier field under an equal key,
            // which covers both case-only clashes and a subclass field hiding a superclass field
            // of the same name.
            Field   prev=map.put(name, field);
            if (prev != null) {
                throw new IllegalStateException("Case-only difference for field=" + name);
            }
        }

        Class<?>    parent=clazz.getSuperclass();
        // Walks up one superclass per call and stops before Object.
        if (parent != Object.class) {
            return updateFieldsMap(parent, map);
        }

        return map;
    }

    @Override
    public String toString () {
        return getClass().getSimpleName() + "<" + getDataType().getSimpleName() + ">";
    }
}
