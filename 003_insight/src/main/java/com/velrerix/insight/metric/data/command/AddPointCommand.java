/*
 * Wraps one data point together with the resource metric key it belongs to, as an immutable
 * command whose type is UNKNOWN. Equality and hashing extend the key-based rules of the base class
 * with the point, and toString prints both.
 */
package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.ObjectUtil;

/**
 * A command object used for adding <S>non-cumulative</S> {@link DataPoint pts} to a metric
 */
@Deprecated
public class AddPointCommand extends MetricDataCommand  {
    private static final long serialVersionUID = -7292206306497764862L;
    private final DataPoint point;

    public AddPointCommand (ResourceMetricKey key, DataPoint point)    
    {
        super(key);
        this.point=point;
    }
    /*
     * (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        return CommandType.UNKNOWN;
    }
    /**
     * @return A {@link DataPoint} representing the data to add
     */
    public DataPoint getPoint()
    {
        return point;
    }

    @Override
    public int hashCode()
    {
        // Adds the key hash from the base class to the point hash, so two commands that are equal
        // by key and point always hash alike.
        return super.hashCode() + ObjectUtil.hashCode(getPoint());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        // The class must match exactly, so a subclass instance is never equal to this class even
        // with the same key and point.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AddPointCommand other = (AddPointCommand) obj;
        // isEquivalent checks the key first, and the points are compared only when the keys match.
        return isEquivalent(other) && ObjectUtil.typedEquals(getPoint(), other.getPoint());
    }

    @Override
    public String toString()
    {
        StringBuilder rb=new StringBuilder();
        rb.append("AddPoint[").append("key=").append(getResourceMetricKey()).append(", point=").append(getPoint()).append("]");
        return rb.toString();
    }
}
