/*
 * Operation for one method call, typed METHOD and labeled "class#method". It keeps the class and
 * method names, and formats each argument to a string when the operation is built.
 */
package com.velrerix.insight.intercept.operation.method;

import com.velrerix.insight.intercept.operation.BasicOperation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.util.StringFormatterUtils;

public class MethodOperation extends BasicOperation {
    private String[] argumentsAsString;
    private String className;
    private String methodName;

    public MethodOperation(String shortClassName, String methodString, Object[] arguments, SourceCodeLocation scl) {
        super(scl);
        this.className = shortClassName;
        this.methodName = methodString;

        // arguments must not be null; an empty array gives an empty argument list. Only the
        // formatted strings are kept, not the argument objects.
        int argumentSize = arguments.length;
        argumentsAsString = new String[argumentSize];
        for(int i=0; i < argumentSize; i++) {
            argumentsAsString[i] = StringFormatterUtils.formatObject(arguments[i]);
        }
    }

    public String[] getArguments() {
        return argumentsAsString;
    }

    /**
     * E.g. class "OrderService" with method "place" gives "OrderService#place".
     */
    public String getLabel() {
        return className + "#" + methodName;
    }

    public OperationType getType() {
        return OperationType.METHOD;
    }   
}
