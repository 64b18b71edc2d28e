/*
 * Wraps one DataType value as a cube member key whose string form is the value's constant name,
 * with hashing and equality taken from that value alone.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.DataType;

/**
 * Key of a data type member; equal types give equal keys.
 */
public class DataTypeMemberKey implements CMemberKey {
    private final DataType type;

    public DataTypeMemberKey(DataType dataType) {
        this.type = dataType;
    }

    @Override
    public String getKey() {
        // Enum constant name, so DataType.COUNTER gives "COUNTER".
        return type.name();
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Reference comparison is enough because each data type is a single constant, so equal
        // keys also hash alike.
        return (obj instanceof DataTypeMemberKey) && type == ((DataTypeMemberKey) obj).type;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
