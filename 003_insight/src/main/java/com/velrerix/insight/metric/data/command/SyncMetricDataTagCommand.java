/*
 * Carries a request to set one named tag of a resource metric to a fixed string value, and reports
 * itself as a METRICS command. The public constructor rejects null arguments, while the
 * package-private no-arg constructor and setters let code in the same package fill the fields one
 * at a time. Equality and hashing use all three fields: key, tag name and value.
 */
package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.util.ObjectUtil;

/**
 * Command for synchronizing a {@link ScalarMetricData} tag with a preset value
 */
public class SyncMetricDataTagCommand implements Command {
    private static final long serialVersionUID = -8917440408112696773L;
    private ResourceMetricKey key;
    private String tagName;
    private String value;

    /**
     * Leaves all three fields null until the package-private setters run, because the null checks
     * of the public constructor do not apply here.
     */
    SyncMetricDataTagCommand()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        return CommandType.METRICS;
    }

    public SyncMetricDataTagCommand(ResourceMetricKey resourceKey, String name, String tagValue)
    {
        // A null in any one of the three arguments fails the call with IllegalStateException
        // before any field is set.
        if ((null == resourceKey) || (null == name) || (null == tagValue))
        {
            throw new IllegalStateException("Arguments cannot be null");
        }

        key = resourceKey;
        tagName = name;
        value = tagValue;
    }

    public ResourceMetricKey getResourceMetricKey()
    {
        return key;
    }

    public String getTagName()
    {
        return tagName;
    }

    public String getValue()
    {
        return value;
    }

    void setKey(ResourceMetricKey resourceKey)
    {
        key = resourceKey;
    }

    void setTagName(String name)
    {
        tagName = name;
    }

    void setValue(String tagValue)
    {
        value = tagValue;
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder rb = new StringBuilder();
        rb.append("SyncMetricDataTag[").append("key=").append(getResourceMetricKey())
                .append(", tag=").append(getTagName())
                .append(", value=").append(getValue())
                .append("]");
        return rb.toString();
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SyncMetricDataTagCommand other = (SyncMetricDataTagCommand) obj;
        // All three fields must match, and the class check above means a subclass never equals
        // this class.
        return ObjectUtil.typedEquals(getResourceMetricKey(), other.getResourceMetricKey())
                && ObjectUtil.typedEquals(getTagName(), other.getTagName())
                && ObjectUtil.typedEquals(getValue(), other.getValue());
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A plain sum of the three field hashes, which stays consistent with equals because the
        // same fields take part. Because addition ignores order, tag "a" with value "b" and tag
        // "b" with value "a" on the same key hash alike.
        return ObjectUtil.hashCode(getResourceMetricKey())
                + ObjectUtil.hashCode(getTagName())
                + ObjectUtil.hashCode(getValue());
    }
}
