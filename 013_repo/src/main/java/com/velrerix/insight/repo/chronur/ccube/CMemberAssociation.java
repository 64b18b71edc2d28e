package com.velrerix.insight.repo.chronur.ccube;

/**
 * A directed roll-up link from a member to a target member. Equal type and target make equal
 * associations, so a member's set holds each link once.
 */
public class CMemberAssociation {
	private final CMemberAssociationType type;
	private final CMember target;

	public CMemberAssociation(CMemberAssociationType associationType, CMember targetMember) {
		this.type = associationType;
		this.target = targetMember;
	}

	public CMemberAssociationType getType() {
		return type;
	}

	public CMember getTarget() {
		return target;
	}

	@Override
	public int hashCode() {
		// Type and target must be non-null.
		return 31 * type.hashCode() + target.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CMemberAssociation)) {
			return false;
		}
		CMemberAssociation other = (CMemberAssociation) obj;
		// Types are compared by reference, so equal types must be the same instance. Targets are
		// compared by their equals.
		return type == other.type && target.equals(other.target);
	}

	@Override
	public String toString() {
		return type + "->" + target;
	}
}
