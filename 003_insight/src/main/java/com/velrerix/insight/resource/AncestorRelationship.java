/*
 * Records that a resource has an ancestor, identified by a key, a given number of levels up;
 * equality and hashing cover both the key and the distance.
 */
package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.ObjectUtil;

public class AncestorRelationship {

    private final ResourceKey ancestorKey;
    private final int distance;
    
    public AncestorRelationship(ResourceKey key, int distanceValue) {
        ancestorKey = key;
        distance = distanceValue;
    }
    
    public ResourceKey getAncestorKey() {
        return ancestorKey;
    }

    public int getDistance() {
        return distance;
    }

    public int hashCode() {
        // The same key at distances 1 and 2 gives two different relationships; the distance is
        // simply added to the key's hash.
        return ObjectUtil.hashCode(getAncestorKey()) + getDistance();
    }

    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (getClass() != obj.getClass()) {
            return false;
        } 
        
        AncestorRelationship other = (AncestorRelationship) obj;
        return ObjectUtil.typedEquals(getAncestorKey(), other.getAncestorKey()) &&
               (getDistance() == other.getDistance());
    }

    public String toString() {
        return getAncestorKey() + " - distance=" + getDistance();
    }
}
