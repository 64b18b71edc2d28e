/*
 * Member of the data-type dimension that wraps one DataType and a key built from it. Both
 * association lookups return an empty set whatever the address or association type, so a data type
 * never rolls up from other members.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.DataType;

import java.util.Collections;
import java.util.Set;

public class DataTypeMember implements CMember {
    private final DataTypeDimension dim;
    private final DataTypeMemberKey key;
    private final DataType type;
    
    public DataTypeMember(DataTypeDimension dimension, DataType dataType) {
        this.dim = dimension;
        // The key is built from the same data type, and it is this key that
        // DataTypeDimension.getMemberByKey compares against.
        this.key = new DataTypeMemberKey(dataType);
        this.type = dataType;
    }
    
    public DataType getType() {
        return type;
    }

    @Override
    public CMemberKey getKey() {
        return key;
    }

    @Override
    public Set<CMemberAssociation> getAssociations(CAddress addr) {
        return Collections.emptySet();
    }
    
    @Override
    public Set<CMemberAssociation> getAssociations(CAddress addr, CMemberAssociationType assocType) {
        return Collections.emptySet();
    }

    @Override
    public CDimension getDimension() {
        return dim;
    }

    @Override
    public String toString() {
        return String.valueOf(getKey());
    }
    
}
