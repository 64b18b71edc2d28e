/*
 * Pairs the key from the base class with one typed metric value that is fixed at construction.
 * Equality needs the same concrete class, an equivalent key and an equal value, and the hash adds
 * the value hash to the key hash.
 */
package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.metric.MetricValue;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.ObjectUtil;

public abstract class MetricValueCommand<T extends MetricValue> extends MetricDataCommand {
    private static final long serialVersionUID = -8775521767701689748L;
    private final T value;

    public MetricValueCommand(ResourceMetricKey key, T value) {
        super(key);
        this.value = value;
    }

    /**
     * @return A value that can be seen as a (potentially approximate) "snapshot" of the metric
     */
    public T getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + ObjectUtil.hashCode(getValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // A wildcard cast is used because only the class was checked, not the type argument.
        MetricValueCommand<?> other = (MetricValueCommand<?>) obj;
        return isEquivalent(other) && ObjectUtil.typedEquals(getValue(), other.getValue());
    }

    @Override
    public String toString() {
        StringBuilder rb = new StringBuilder();

        // A subclass named IncrementCommand prints as "IncrementCommand[<key>] value=<value>".
        rb.append(super.toString()).append(" value=").append(getValue());
        return rb.toString();
    }
}
