package com.velrerix.insight.intercept.operation;

/**
 * Encapsulates a result of servlet lifecycle event
 */
public interface LifecycleOperation {
    /**
     * @return Web application name
     */
    String getApplication();

    /**
     * @return Event that occurred during lifecycle of an application
     */
    String getEvent();
}
