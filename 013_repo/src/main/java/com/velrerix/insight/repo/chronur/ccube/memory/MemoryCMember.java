/*
 * Represents one member of a dimension and the set of typed associations it holds toward other
 * members. Associations are built from a type and a target, added in batches under a lock on the
 * set, and rejected if an equal association is already present. Reads return new sets built under
 * the same lock, holding either everything or only one type. A member's identity is its key
 * combined with its dimension.
 */
package com.velrerix.insight.repo.chronur.ccube.memory;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociation;
import com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.chronur.ccube.CMutableMember;
import com.velrerix.insight.repo.chronur.ccube.DuplicateObjectException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemoryCMember implements CMutableMember {
	private CMemberKey	key;
	private CDimension	dimension;
	/**
	 * Guarded by synchronizing on the set itself; uniqueness follows the equals and hashCode of
	 * CMemberAssociation.
	 */
	private Set<CMemberAssociation>	associations;

	public MemoryCMember(CMemberKey memberKey, CDimension memberDimension) {
		associations = new HashSet<CMemberAssociation>();
		key = memberKey;
		dimension = memberDimension;
	}

	/*
	* (non-Javadoc)
	* @see com.velrerix.insight.repo.chronur.ccube.CMember#getAssociations(com.velrerix.insight.repo.chronur.ccube.CAddress)
	*/
	@Override
	public Set<CMemberAssociation> getAssociations(CAddress addr) {
		synchronized(associations) {
			// The copy is made while holding the lock, so callers can iterate it while other
			// threads add associations.
			return new HashSet<CMemberAssociation>(associations);
		}
	}

	/*
	* (non-Javadoc)
	* @see com.velrerix.insight.repo.chronur.ccube.CMember#getAssociations(com.velrerix.insight.repo.chronur.ccube.CAddress, com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType)
	*/
	@Override
	public Set<CMemberAssociation> getAssociations(CAddress addr, CMemberAssociationType type) {
		Set<CMemberAssociation> res=new HashSet<>();
		synchronized(associations) {
			// Keeps only associations whose type equals the requested one, giving an empty set
			// when none match.
			for (CMemberAssociation association : associations) {
				if (association.getType().equals(type))
					res.add(association);
			}
		}

		return res;
	}

	/*
	* (non-Javadoc)
	* @see com.velrerix.insight.repo.chronur.ccube.CMember#getKey()
	*/
	@Override
	public CMemberKey getKey() {
		return key;
	}

	/*
	* (non-Javadoc)
	* @see com.velrerix.insight.repo.chronur.ccube.CMember#getDimension()
	*/
	@Override
	public CDimension getDimension() {
		return dimension;
	}

	@Override
	public String toString() {
		return "CMember[" + getKey() + "]";
	}

	@Override
	public List<CMemberAssociation> addAssociations(CMemberAssociationType type, CMember target, CMember... targets) {
		// The required first target goes first, then the extra ones in order: addAssociations(t,
		// a, b, c) yields associations to a, b and c in that order.
		List<CMember> allTargets=new ArrayList<>(1 + targets.length);
		allTargets.add(target);
		allTargets.addAll(Arrays.asList(targets));

		List<CMemberAssociation> res = new ArrayList<CMemberAssociation>(allTargets.size());
		synchronized(associations) {
			for (CMember member : allTargets) {
				CMemberAssociation	association = new CMemberAssociation(type, member);
				// A duplicate aborts the call, but associations added earlier in the same loop
				// stay in the set; naming a target twice within one call also triggers this.
				if (associations.contains(association)) {
					throw new DuplicateObjectException("Association [" + association + "] already exists");
				}

				associations.add(association);
				res.add(association);
			}
		}
		return res;
	}

	/*
	* (non-Javadoc)
	* @see com.velrerix.insight.repo.chronur.ccube.CMutableMember#addAssociation(com.velrerix.insight.repo.chronur.ccube.CMemberAssociationType, com.velrerix.insight.repo.chronur.ccube.CMember)
	*/
	@Override
	public CMemberAssociation addAssociation(CMemberAssociationType type, CMember target) {
		// One-target form of the batch call, whose result list has exactly one element here.
		return addAssociations(type, target).get(0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Starts from 1 and folds in the dimension hash d, then the key hash k: 31*(31*1 + d) + k,
		// that is 961 + 31*d + k, wrapping on int overflow.
		result = prime * result + dimension.hashCode();
		result = prime * result + key.hashCode();
		return result;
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
		MemoryCMember other = (MemoryCMember) obj;
		// Dimension equality uses the dimension's own equals, so for a MemoryCDimension it comes
		// down to the dimension key.
		return key.equals(other.key) && dimension.equals(other.dimension);
	}
}
