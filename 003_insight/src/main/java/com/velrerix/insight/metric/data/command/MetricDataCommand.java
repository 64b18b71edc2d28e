/*
 * Base for commands that target one metric of one resource: it holds the immutable key and defines
 * equality, hashing and toString on that key alone. Subclasses add their own fields and reuse
 * isEquivalent for the key part of their own equals.
 */
package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.ObjectUtil;

/**
 * A base class for metric data related commands
 */
public abstract class MetricDataCommand implements Command {
    private static final long serialVersionUID = 1346474806837575503L;

    private final ResourceMetricKey rmKey;

    public MetricDataCommand(ResourceMetricKey key) {
        rmKey = key;
    }

    public ResourceMetricKey getResourceMetricKey() {
        return rmKey;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getResourceMetricKey());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Instances of different concrete subclasses are never equal, even with the same key.
        if (getClass() != obj.getClass()) {
            return false;
        }

        return isEquivalent((MetricDataCommand) obj);
    }

    /**
     * Compares only the keys, with no type test here, so callers must check the class first, as
     * equals does.
     */
    protected boolean isEquivalent(MetricDataCommand other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        return ObjectUtil.typedEquals(getResourceMetricKey(), other.getResourceMetricKey());
    }

    @Override
    public String toString() {
        StringBuilder rb = new StringBuilder();

        rb.append(getClass().getSimpleName()).append("[").append(getResourceMetricKey()).append("]");
        return rb.toString();
    }
}
