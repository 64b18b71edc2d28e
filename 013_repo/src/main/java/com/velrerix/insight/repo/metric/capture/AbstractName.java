package com.velrerix.insight.repo.metric.capture;

/**
 * A name that identifies a capture object. Names of different classes never compare equal, so a
 * probe and an aggregator may share a string.
 */
public abstract class AbstractName {
    private final String name;

    protected AbstractName(String nameValue) {
        this.name = nameValue;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing exact classes keeps equality symmetric across subclasses: equal strings in
        // different name classes differ.
        return (obj != null) && (getClass() == obj.getClass()) && name.equals(((AbstractName) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
