/*
 * Immutable query settings for roll-up lookups: a depth window plus a set of dimensions that must
 * not be rolled up. Each roll-up level derives a context with both depths lowered by one. minDepth
 * therefore counts the levels before raw cells are consulted first, and maxDepth counts the
 * roll-up levels still allowed.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.Collections;
import java.util.Set;

public class CCubeQueryContext {
    /**
     * Depth window from 0 to Integer.MAX_VALUE with no excluded dimensions: raw cells are tried at
     * once and roll-up depth is effectively unbounded.
     */
    public static final CCubeQueryContext FULL_CONTEXT = new CCubeQueryContext(0, Integer.MAX_VALUE);

    private final int minDepth;
    private final int maxDepth;
    private final Set<CDimension> excludeDims;

    public CCubeQueryContext(int minDepth, int maxDepth, Set<CDimension> excludeDims) {
        this.minDepth = minDepth;
        this.maxDepth = maxDepth;
        // An unmodifiable view of the given set, not a copy, so later changes by the caller show
        // through; a null set throws NullPointerException here.
        this.excludeDims = Collections.unmodifiableSet(excludeDims);
    }

    public CCubeQueryContext(int minDepth, int maxDepth) {
        this(minDepth, maxDepth, Collections.<CDimension> emptySet());
    }

    public CCubeQueryContext(Set<CDimension> excludeDims) {
        this(FULL_CONTEXT.minDepth, FULL_CONTEXT.maxDepth, excludeDims);
    }

    public int getMinDepth() {
        return minDepth;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public Set<CDimension> getExcludedDimensions() {
        return excludeDims;
    }

    public CCubeQueryContext getNextDepthContext() {
        // Example: (2, 3) becomes (1, 2), then (0, 1); minDepth keeps falling below zero, which
        // the check minDepth <= 0 treats like zero.
        return new CCubeQueryContext(minDepth - 1, maxDepth - 1, excludeDims);
    }

    @Override
    public String toString() {
        // Excluded dimensions are left out of this text even though equals and hashCode use them.
        return "minDepth=" + minDepth + ", maxDepth=" + maxDepth;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + excludeDims.hashCode();
        result = prime * result + maxDepth;
        result = prime * result + minDepth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CCubeQueryContext other = (CCubeQueryContext) obj;
        if (minDepth != other.minDepth) {
            return false;
        }
        if (maxDepth != other.maxDepth) {
            return false;
        }
        if (!excludeDims.equals(other.excludeDims)) {
            return false;
        }
        return true;
    }

}
