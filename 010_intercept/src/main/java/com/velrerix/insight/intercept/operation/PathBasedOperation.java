/*
 * Declares one accessor that exposes an operation's path as a string.
 */
package com.velrerix.insight.intercept.operation;

public interface PathBasedOperation {
    String getPath();
}
