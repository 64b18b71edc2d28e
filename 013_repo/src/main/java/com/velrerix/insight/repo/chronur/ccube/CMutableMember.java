package com.velrerix.insight.repo.chronur.ccube;

import java.util.List;

/**
 * Allows one member to change its specification dynamically
 */
public interface CMutableMember extends CMember {
	/**
	 * Takes at least one target, and returns the associations it creates.
	 */
	List<CMemberAssociation> addAssociations(CMemberAssociationType type, CMember target, CMember ... targets);
	CMemberAssociation addAssociation(CMemberAssociationType type, CMember target);
}
