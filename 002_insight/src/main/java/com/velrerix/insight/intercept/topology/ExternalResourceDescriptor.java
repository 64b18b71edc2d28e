package com.velrerix.insight.intercept.topology;

import com.velrerix.insight.intercept.trace.Frame;

import java.io.Serializable;
import java.util.List;

/**
 * An external resource used by the frame of a trace. Resources may nest: each child
 * points back at its parent descriptor. Its non-final fields and default constructor let
 * the reflective JSON codec rebuild it (which relinks {@code parentResource} itself).
 */
public class ExternalResourceDescriptor implements Serializable {
    /**
     * Keep this value while the serialized form stays compatible, or descriptors serialized
     * earlier no longer read back.
     */
    private static final long serialVersionUID = 2394710586913384209L;

    private Frame frame;
    private String name;
    private String label;
    private String type;
    private String vendor;
    private String host;
    /**
     * Nothing shown sets the fields directly, so a port that was never filled in reads 0.
     */
    private int port;
    private String color;
    private boolean incoming;
    private boolean parent;
    private String destinationApplicationName;
    private String destinationServerName;
    private String destinationEndpointName;
    private List<ExternalResourceDescriptor> children;
    /**
     * Back link to the enclosing descriptor. With children it forms a cycle, which each serializer
     * must handle.
     */
    private ExternalResourceDescriptor parentResource;

    public Frame getFrame() {
        return frame;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return The {@link com.velrerix.insight.intercept.color.Color} given to the request
     * sent to the resource - {@code null} if none
     */
    public String getColor() {
        return color;
    }

    /**
     * @return {@code true} if the resource called the application rather than the other way
     */
    public boolean isIncoming() {
        return incoming;
    }

    /**
     * @return {@code true} if the resource only groups its children
     */
    public boolean isParent() {
        return parent;
    }

    /**
     * @return The application that served the request sent to the resource, if known
     */
    public String getDestinationApplicationName() {
        return destinationApplicationName;
    }

    public String getDestinationServerName() {
        return destinationServerName;
    }

    public String getDestinationEndpointName() {
        return destinationEndpointName;
    }

    /**
     * Returns the list itself, not a copy. It is null if no list was ever set.
     */
    public List<ExternalResourceDescriptor> getChildren() {
        return children;
    }

    public ExternalResourceDescriptor getParentDescriptor() {
        return parentResource;
    }

    /**
     * Sets only this side of the link. The parent's children list is left as it is.
     */
    public void setParentDescriptor(ExternalResourceDescriptor parentDescriptor) {
        parentResource = parentDescriptor;
    }
}
