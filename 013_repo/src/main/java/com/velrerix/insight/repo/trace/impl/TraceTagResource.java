package com.velrerix.insight.repo.trace.impl;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.util.ObjectUtil;

/**
 * A pair of {@link TraceTag} and {@link ResourceKey} indicating the
 * fact that a particular trace result is associated with multiple
 * resources (e.g., different multiple HTTP paths which eventually perform
 * a similar operation), though only one resources is used to show
 * the trace in the UI.
 */
public class TraceTagResource {
    /**
     * Pairs a tag with one resource key; both may be null, and equality and hashing treat null on
     * each side consistently.
     */
    private final TraceTag tag;
    private final ResourceKey resource;

    public TraceTagResource(TraceTag traceTag, ResourceKey resourceKey) {
        tag = traceTag;
        resource = resourceKey;
    }

    public TraceTag getTag() {
        return tag;
    }

    public ResourceKey getResource() {
        return resource;
    }

    // NOTE: if this requires overriding, then make sure to override equals as well !!!
    public @Override int hashCode() {
        // Summing the two hashes means the same tag and key always hash the same, as equals
        // requires.
        return ObjectUtil.hashCode(getTag()) + ObjectUtil.hashCode(getResource());
    }

    public @Override boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        TraceTagResource other = (TraceTagResource) obj;
        return ObjectUtil.typedEquals(getTag(), other.getTag())
            && ObjectUtil.typedEquals(getResource(), other.getResource())
                ;
    }
}
