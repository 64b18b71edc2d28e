/*
 * Pairs each of two relationship kinds with an integer code and maps codes back to constants
 * through a table built once at class load.
 */
package com.velrerix.insight.repo.resource;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceRelationship {

    ANCESTRY(0),
    ADHOC(1);

    public static final int ANCESTRY_ORDINAL = 0;
    public static final int ADHOC_ORDINAL = 1;

    private static final Map<Integer, ResourceRelationship> ordinalMap;
    static {
        ordinalMap = new HashMap<Integer, ResourceRelationship>();
        for (ResourceRelationship rel : EnumSet.allOf(ResourceRelationship.class)) {
            // Keyed by the stored code rather than ordinal(); two constants sharing a code would
            // leave only the later one.
            ordinalMap.put(rel.getOrdinalValue(), rel);
        }
    }

    private final int val;

    ResourceRelationship(int val) {
        this.val = val;
    }

    public int getOrdinalValue() {
        return val;
    }

    public static ResourceRelationship fromOrdinalValue(int val) {
        // Returns null for unmapped codes, e.g. 2.
        return ordinalMap.get(val);
    }

}
