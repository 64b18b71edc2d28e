package com.velrerix.insight.intercept.operation.method;

import com.velrerix.insight.intercept.operation.SourceCodeLocation;

/**
 * The parts of an intercepted method call that a method operation records.
 */
public class JoinPointBreakDown {
    private final SourceCodeLocation sourceLocation;
    private final String methodString;
    private final Object[] args;

    public JoinPointBreakDown(SourceCodeLocation sourceLocation, String methodString, Object[] args) {
        this.sourceLocation = sourceLocation;
        this.methodString = methodString;
        // The array is kept as given, not copied, so later changes the caller makes to it show
        // through getArgs.
        this.args = args;
    }

    public SourceCodeLocation getSourceLocation() {
        return sourceLocation;
    }

    /**
     * @return the method's signature, e.g. "save(Owner)"
     */
    public String getMethodString() {
        return methodString;
    }

    public Object[] getArgs() {
        return args;
    }
}
