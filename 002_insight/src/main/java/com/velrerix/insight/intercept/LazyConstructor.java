package com.velrerix.insight.intercept;

/**
 * An object that completes part of its construction late, e.g. just before it is serialized.
 */
public interface LazyConstructor {
    /**
     * @return true while {@link #finalizeConstruction()} still has work to do
     */
    boolean isFinalizable();

    /**
     * Completes what the constructor left undone while isFinalizable() is true.
     */
    void finalizeConstruction();
}
