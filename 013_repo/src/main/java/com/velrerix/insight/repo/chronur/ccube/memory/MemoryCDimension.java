/*
 * Holds a dimension's members in a hash map keyed by member key, creating each member bound to
 * this dimension and refusing a second member with the same key. Reads and writes synchronize on
 * the map itself, and equality and hashing use only the dimension key.
 */
package com.velrerix.insight.repo.chronur.ccube.memory;

import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.chronur.ccube.CMutableDimension;
import com.velrerix.insight.repo.chronur.ccube.CMutableMember;
import com.velrerix.insight.repo.chronur.ccube.DuplicateObjectException;

import java.util.HashMap;
import java.util.Map;

public class MemoryCDimension implements CMutableDimension {
	private CDimensionKey key;
	private Map<CMemberKey,CMember>	members;

	public MemoryCDimension(CDimensionKey dimensionKey) {
		members = new HashMap<CMemberKey, CMember>();

		key = dimensionKey;
	}

	@Override
	public CMutableMember addMember(CMemberKey memberKey) {
		// The member is built before the lock is taken; if the key already exists it is discarded,
		// and the exception leaves the stored member untouched.
		CMutableMember member = new MemoryCMember(memberKey, MemoryCDimension.this);
		synchronized(members) {
			// check before inserting so an existing member is not replaced
			if (members.containsKey(memberKey)) {
				throw new DuplicateObjectException("CMember [" + memberKey +"] already exists");
			}
			members.put(memberKey, member);
		}

		return member;
	}

	@Override
	public CDimensionKey getKey() {
		return key;
	}

	@Override
	public CMember getMemberByKey (final CMemberKey memberKey) {
		synchronized(members) {
			// Returns null when no member has this key.
			return members.get(memberKey);
		}
	}

	@Override
	public String toString() {
		return "CDimension[" + getKey() + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Matches equals, which compares only the key.
		return key.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false; // Note - no point comparing elements as types are different
		}
		MemoryCDimension other = (MemoryCDimension) obj;
		return key.equals(other.key);
	}
}
