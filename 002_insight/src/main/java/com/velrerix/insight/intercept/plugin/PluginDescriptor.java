/*
 * Carries a plugin's identity as four strings, set by the public constructor or left for the JSON
 * decoder to fill through the private one. Descriptors are values: equals and hashCode use all
 * four fields, null-safely.
 */
package com.velrerix.insight.intercept.plugin;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a plugin: its name, version, publisher and a link to its home page
 */
public class PluginDescriptor implements Serializable {
    private static final long serialVersionUID = 4424409212435766125L;

    private String name;
    private String version;
    private String publisher;
    private String href;

    /**
     * For the JSON decoding of the commands that carry plugin sets
     */
    private PluginDescriptor() {
        super();
    }

    public PluginDescriptor(String name, String version, String publisher, String href) {
        this.name = name;
        this.version = version;
        this.publisher = publisher;
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getHref() {
        return href;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PluginDescriptor)) {
            return false;
        }

        PluginDescriptor other = (PluginDescriptor) obj;
        // A publisher or href difference alone makes two descriptors unequal, e.g. the same name
        // and version from two publishers.
        return Objects.equals(name, other.name) && Objects.equals(version, other.version)
            && Objects.equals(publisher, other.publisher) && Objects.equals(href, other.href);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, publisher, href);
    }

    @Override
    public String toString() {
        // Only name and version show, e.g. name "shop" with version "1.0" prints "shop-1.0", so
        // unequal descriptors can print alike.
        return name + "-" + version;
    }
}
