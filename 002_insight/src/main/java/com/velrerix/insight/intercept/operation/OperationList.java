/*
 * Ordered list of operation values: each added value is first converted to the stored form, and
 * nested maps or lists are created in place and appended.
 */
package com.velrerix.insight.intercept.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered values of an operation, stored as {@link OperationUtils#resolveOperationObject(Object)} gives them.
 */
public class OperationList implements Serializable {
    private static final long serialVersionUID = 3196539226393937826L;
    private final List<Object> items = new ArrayList<Object>();

    public OperationList add(Object value) {
        return addAny(value);
    }

    public OperationList addAny(Object value) {
        // Converts before storing: adding Integer 5 stores Long 5, and adding 2.5f stores Double
        // 2.5.
        items.add(OperationUtils.resolveOperationObject(value));
        return this;
    }

    public Object get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public OperationMap createMap() {
        // Appends a new empty map and returns it, so the caller fills it where it already sits;
        // createList works the same way.
        OperationMap map = new OperationMap();
        items.add(map);
        return map;
    }

    public OperationList createList() {
        OperationList list = new OperationList();
        items.add(list);
        return list;
    }
}
