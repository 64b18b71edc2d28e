package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Something that traces and metrics are kept for (an application, a server, an end point ...), known by its key.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
public interface Resource extends Serializable {
    /**
     * For resources built on AbstractResource this must be non-null, since their equality rests on
     * it.
     */
    ResourceKey getKey();

    String getLabel();

    ResourceType getType();
}
