/*
 * Holds one map from keys to sets of CMemberAssociation, given at construction and returned by the
 * getter.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;

import java.util.Map;
import java.util.Set;

public class MemoryCCubeCaches {
    private final Map<Object, Set<CMemberAssociation>> memberAssociations;

    public MemoryCCubeCaches(Map<Object, Set<CMemberAssociation>> memberAssociations) {
        this.memberAssociations = memberAssociations;
    }

    /**
     * Returns the same map reference held in the field, so changes callers make through it are
     * seen by every other holder of this object.
     */
    public Map<Object, Set<CMemberAssociation>> getMemberAssociationsRegion() {
        return memberAssociations;
    }
}
