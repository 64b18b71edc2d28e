/*
 * Holds one roll-up step: the address being rolled up, the dimension to roll up along, and the
 * members whose values stand in for that dimension's member in sub-lookups. The given set is
 * stored as passed.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.Set;

public class CRollUp {

    private final CAddress address;
    private final CDimension dimension;
    private final Set<CMember> members;

    public CRollUp(CAddress address, CDimension dimension, Set<CMember> members) {
        this.address = address;
        this.dimension = dimension;
        this.members = members;
    }

    public CAddress getAddress() {
        return address;
    }

    public CDimension getDimension() {
        return dimension;
    }

    public Set<CMember> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return address + ":" + dimension + ":" + members;
    }

}
