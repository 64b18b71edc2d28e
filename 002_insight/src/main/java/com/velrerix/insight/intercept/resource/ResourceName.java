package com.velrerix.insight.intercept.resource;

import java.io.Serializable;

/**
 * The name of a resource: names of one class are equal when their strings are, and a name prints as its string.
 */
public abstract class ResourceName implements Serializable {
    protected ResourceName() {
        this.name = null;
    }

    private static final long serialVersionUID = 2573301390587155371L;
    private final String name;

    protected ResourceName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes, so a ServerName and an ExternalResourceName with the same string
        // are not equal, though their hash codes match.
        return (o != null) && (o.getClass() == getClass()) && name.equals(((ResourceName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
