package com.velrerix.insight.intercept.operation;

/**
 * Visits the values of an operation's fields.
 */
public interface OperationFieldVisitor {
    /**
     * @param key the field's key (nested keys joined by dots)
     * @param value the field's value
     * @return the value to keep in its place - null drops it
     */
    Object visit(String key, Object value);
}
