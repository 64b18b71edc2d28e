/*
 * Sorts resources by comparing their keys with ResourceKey's object-name comparator.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.util.Comparator;

/**
 * Orders resources by their keys, ascending.
 */
public final class AscendingResourceKeyComparator implements Comparator<Resource> {
    /**
     * The comparator holds no state, so this one shared instance serves every caller.
     */
    public static final AscendingResourceKeyComparator INSTANCE = new AscendingResourceKeyComparator();

    private AscendingResourceKeyComparator() {
    }

    public int compare(Resource r1, Resource r2) {
        return ResourceKey.BY_OBJECT_NAME_COMPARATOR.compare(r1.getKey(), r2.getKey());
    }
}
