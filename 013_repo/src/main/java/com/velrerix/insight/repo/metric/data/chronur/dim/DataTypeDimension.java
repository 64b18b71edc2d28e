/*
 * Fixed dimension keyed "dataType" with two members, one for gauges and one for counters, created
 * once per dimension instance with this dimension as their owner.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.DataType;

/**
 * Special dimension for data types
 */
public class DataTypeDimension implements CDimension {
    private final CDimensionKey key = new CDimensionKey("dataType");
    private final DataTypeMember GAUGE_MEMBER = new DataTypeMember(this, DataType.GAUGE);
    private final DataTypeMember COUNTER_MEMBER = new DataTypeMember(this, DataType.COUNTER);
    
    public DataTypeDimension() {
        super();
    }

    @Override
    public CDimensionKey getKey() {
        return key;
    }

    @Override
    public CMember getMemberByKey(CMemberKey key) {
        // The lookup compares the key against each member's key; any other key returns null rather
        // than a new member.
        if (key.equals(GAUGE_MEMBER.getKey())) {
            return GAUGE_MEMBER;
        }
        
        if (key.equals(COUNTER_MEMBER.getKey())) {
            return COUNTER_MEMBER;
        }
        
        return null;
    }
}
