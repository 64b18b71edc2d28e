/*
 * A cache key wrapping a ResourceKey. It is serialized as a version long followed by the key's
 * string form, and compared by the wrapped key, so wrappers built from equal ResourceKeys address
 * the same region entry.
 */
package com.velrerix.insight.repo.resource.persist;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.util.ObjectUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PersistedResourceKey implements DataSerializable {
    /**
     * Written by toData and checked by fromData before the key is read.
     */
    private static final long serialVersionUID = 3677674128291018090L;
    private ResourceKey key;
    
    /**
     * Used for DataSerializable
     */
    public PersistedResourceKey() {
        
    }
    
    public PersistedResourceKey(ResourceKey resourceKey) {
        this.key = resourceKey;
    }
    
    public ResourceKey getKey() {
        return this.key;
    }

    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        dataOutput.writeUTF(key.getKey());
    }

    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        long version = dataInput.readLong();
        if (version != serialVersionUID) {
            // A mismatched version raises IllegalArgumentException.
            throw new IllegalArgumentException("Got serial version "
                    + version + " expected " + serialVersionUID);
        }
        this.key = ResourceKey.valueOf(dataInput.readUTF());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass is never equal to one of
        // this class.
        if (getClass() != o.getClass()) return false;
        
        PersistedResourceKey other = (PersistedResourceKey)o;
        // Equality and hashCode both delegate to the wrapped key, which keeps them consistent for
        // hash lookups in the region.
        return ObjectUtil.typedEquals(getKey(), other.getKey());
    }
    
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getKey());
    }
    
    @Override
    public String toString() {
        return String.valueOf(getKey());
    }
}
