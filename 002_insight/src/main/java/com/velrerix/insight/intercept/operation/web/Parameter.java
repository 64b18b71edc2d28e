/*
 * Holds one immutable, serializable name-value pair; a name with several values needs one instance
 * per value, and equals stays Object's identity comparison.
 */
package com.velrerix.insight.intercept.operation.web;

import java.io.Serializable;

/**
 * A request parameter: one name with one of its values.
 */
public class Parameter implements Serializable {
    private static final long serialVersionUID = -1789023624327468417L;
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
