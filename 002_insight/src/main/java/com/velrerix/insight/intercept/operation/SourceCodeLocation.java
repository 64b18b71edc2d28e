/*
 * Holds the class, method and line of an operation's call site as an immutable value that compares
 * and hashes by all three fields.
 */
package com.velrerix.insight.intercept.operation;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where in the application's code an operation took place.
 */
public class SourceCodeLocation implements Serializable {
    private static final long serialVersionUID = -6411375183495917045L;
    private final String className;
    private final String methodName;
    /**
     * Zero when built by the no-argument constructor.
     */
    private final int lineNumber;

    private SourceCodeLocation() {
        this(null, null, 0);    // for JSON readers that set the fields
    }

    public SourceCodeLocation(String className, String methodName, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SourceCodeLocation)) {
            return false;
        }
        SourceCodeLocation other = (SourceCodeLocation) o;
        return Objects.equals(className, other.className) && Objects.equals(methodName, other.methodName)
            && (lineNumber == other.lineNumber);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal locations hash alike.
        return Objects.hash(className, methodName, lineNumber);
    }
}
