/*
 * Value object for a tag: equals and hashCode both use the name, so the name must not be null,
 * since both call methods on it.
 */
package com.velrerix.insight.repo.tag;

/**
 * A tag, identified by its name.
 */
public class Tag {
    private final String name;

    public Tag(String tagName) {
        this.name = tagName;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Tag) && name.equals(((Tag) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
