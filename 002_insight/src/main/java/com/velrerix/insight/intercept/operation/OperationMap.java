package com.velrerix.insight.intercept.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named values of an operation, kept in insertion order. Values are stored as
 * {@link OperationUtils#resolveOperationObject(Object)} gives them, so e.g. an int reads back as a Long.
 */
public class OperationMap implements Serializable {
    private static final long serialVersionUID = -2281497005476185958L;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public Object get(String key) {
        return properties.get(key);
    }

    /**
     * @throws ClassCastException if the value is not of the given type
     */
    public <T> T get(String key, Class<T> type) {
        // A whole number put as an int is stored as a Long, so asking for Integer.class throws.
        return type.cast(properties.get(key));
    }

    public OperationMap put(String key, Object value) {
        return putAny(key, value);
    }

    public OperationMap putAny(String key, Object value) {
        // Replacing the value of an existing key keeps that key's original position in the order.
        properties.put(key, OperationUtils.resolveOperationObject(value));
        return this;
    }

    public Object remove(String key) {
        return properties.remove(key);
    }

    public Set<String> keySet() {
        return properties.keySet();
    }

    /**
     * Replaces any value already under the key; the caller fills the returned map in place.
     */
    public OperationMap createMap(String key) {
        OperationMap map = new OperationMap();
        properties.put(key, map);
        return map;
    }

    public OperationList createList(String key) {
        OperationList list = new OperationList();
        properties.put(key, list);
        return list;
    }
}
