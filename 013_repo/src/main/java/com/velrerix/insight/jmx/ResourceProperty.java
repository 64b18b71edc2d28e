/*
 * Immutable: both fields are final and set only by the constructor, with no setters.
 */
package com.velrerix.insight.jmx;

import java.io.Serializable;

/**
 * Serializable name and value of one resource property, as exposed over JMX.
 */
public class ResourceProperty implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable across builds that keep this
     * value.
     */
    private static final long serialVersionUID = -6146823151309717642L;
    private final String name;
    private final String value;

    public ResourceProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Renders as name=value, so name "port" and value "8080" give "port=8080"; a null part
        // prints as "null".
        return name + "=" + value;
    }
}
