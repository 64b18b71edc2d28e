/*
 * Cube address built from an ordered list of members with no nulls, one per dimension position.
 * Addresses compare equal by their member lists and derive a key made of each member's key in
 * order. makeSwappedAddress produces a copy with one dimension's member replaced, which roll-up
 * lookups use to form sub-addresses. fromMembers also requires the members' dimensions to match
 * the cube's dimensions in the same order.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimpleCAddress implements CAddress {

    private static final long serialVersionUID = 7546541100039923686L;

    private final List<CMember> members;

    public SimpleCAddress(CMember... members) {
        // Arrays.asList is backed by the varargs array, and the list constructor wraps it without
        // copying, so the address reads through to that array.
        this(Arrays.asList(members));
    }

    public SimpleCAddress(List<CMember> members) {
        // The index counts positions so the exception names the first null found; a null third
        // member reports index=2.
        int idx = 0;
        for (CMember m : members) {
            if (m == null) {
                throw new NullPointerException("Null member [index=" + idx + "]");
            }
            idx++;
        }
        // Wraps the caller's list in a read-only view without copying, so later changes to that
        // list would change this address and its hash code.
        this.members = Collections.unmodifiableList(members);
    }

    @Override
    public List<CMember> getMembers() {
        return members;
    }

    @Override
    public CMember getMember(CDimension dim) {
        // Linear scan that returns the first member whose dimension equals dim, or null when none
        // does.
        for (CMember m : members) {
            if (m.getDimension().equals(dim)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public CAddress makeSwappedAddress(CMember member) {
        // Works on a copy so this address stays unchanged; only the first matching position is
        // replaced, and a dimension absent from the address throws IllegalArgumentException.
        List<CMember> swappedMembers = new ArrayList<CMember>(members);
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getDimension().equals(member.getDimension())) {
                swappedMembers.set(i, member);
                return new SimpleCAddress(swappedMembers);
            }
        }
        throw new IllegalArgumentException("Dimension[" + member.getDimension() + "] not found in address " + members);
    }

    @Override
    public String toString() {
        return "" + members;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + members.hashCode();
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
        SimpleCAddress other = (SimpleCAddress) obj;
        return members.equals(other.members);
    }

    @Override
    public CAddressKey getKey() {
        return getKey(members);
    }

    public static CAddressKey getKey(List<CMember> members) {
        // Member keys are kept in order, each as its own part of the address key.
        List<String> parts = new ArrayList<String>(members.size());
        for (CMember member : members) {
            // Each member's key string becomes one part in member order; members keyed "a" and "b"
            // give parts ["a", "b"].
            parts.add(member.getKey().getKey());
        }
        return new CAddressKey(parts.toArray(new String[parts.size()]));
    }

    public static SimpleCAddress fromMembers(CCube cube, List<CMember> members) {
        List<CDimension> dims = CCubeUtil.getDimensions(members);
        // List equality checks order as well as content, so the right dimensions given in a
        // different order are rejected.
        if (!dims.equals(cube.getDimensions())) {
            throw new IllegalArgumentException("Required dimensions [" + cube.getDimensions() + "] but provided ["
                    + dims + "]");
        }
        return new SimpleCAddress(members);
    }

}
