/*
 * Immutable value describing one application lifecycle event, built by the lifecycle listener. The
 * label is put together once in the constructor, so event "start" and application "/shop" give
 * "Application Lifecycle: start /shop". Every instance reports the same "lifecycle" operation
 * type.
 */
package com.velrerix.insight.collection.tcserver.lifecycle;

import com.velrerix.insight.intercept.operation.LifecycleOperation;
import com.velrerix.insight.intercept.operation.OperationType;

public class LifecycleOperationBean implements LifecycleOperation {
    public LifecycleOperationBean(String event, String application) {
        StringBuilder budiler = new StringBuilder();
        budiler.append("Application Lifecycle: ").append(event).append(" ").append(application);
        this.label = budiler.toString();
        this.application = application;
        this.event = event;
    }

    public String getLabel() {
        return this.label;
    }

    public OperationType getType() {
        return LifecycleOperationBean.type;
    }

    public String getApplication() {
        return this.application;
    }

    public String getEvent() {
        return this.event;
    }

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static final OperationType type = OperationType.valueOf("lifecycle");
    private String label;
    private String application;
    private String event;
}
