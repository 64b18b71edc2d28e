package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.TraceSource;
import com.velrerix.insight.util.StringUtil;

import java.util.Collection;

/**
 * A resource with its key and label; resources of one class are equal when their keys are.
 */
public abstract class AbstractResource implements Resource {
    private static final long serialVersionUID = 6021473390361546377L;

    /**
     * Not final, so deserialization can fill it. hashCode and equals need it non-null.
     */
    private ResourceKey key;
    private String label;

    /**
     * Leaves key and label null, for deserialization.
     */
    protected AbstractResource() {
    }

    protected AbstractResource(ResourceKey key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public ResourceKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * The label takes no part in equality, so changing it leaves hashing unaffected.
     */
    public void updateLabel(String newLabel) {
        label = newLabel;
    }

    /**
     * @return The resources that this one belongs to, with their distance from it
     */
    public abstract Collection<AncestorRelationship> getAncestors();

    /**
     * Appends {@code name=value} to key parameters, after a comma if there are some already;
     * the value is quoted where an object name needs it.
     */
    protected static void appendObjectName(String name, Object value, StringBuilder params) {
        if (params.length() > 0) {
            params.append(',');
        }
        // A null value becomes the text "null". For example, appending type=5 to "a=b" gives
        // "a=b,type=5" when no quoting is needed.
        params.append(name).append('=').append(StringUtil.smartQuoteObjectName(String.valueOf(value)));
    }

    /**
     * @return The trace source kept in the resource's key - null if none
     */
    protected static TraceSource getTraceSourceFromResource(Resource resource) {
        // The resource's key must be non-null here.
        String source = resource.getKey().getKeyProperty(TraceSourceAwareResource.TRACE_SOURCE);
        return (source == null) ? null : TraceSource.valueOf(source);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Classes must match exactly, so a subclass with the same key is unequal; this keeps
        // equals symmetric.
        return (obj != null) && (obj.getClass() == getClass()) && key.equals(((AbstractResource) obj).key);
    }

    @Override
    public String toString() {
        return getType() + "[" + key + "]: " + label;
    }
}
