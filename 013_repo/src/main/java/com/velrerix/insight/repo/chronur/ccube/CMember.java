package com.velrerix.insight.repo.chronur.ccube;

import java.util.Set;

/**
 * Represents one member on a {@link CDimension}.
 */
public interface CMember {
	/**
	 * The member's associations depend on the address it is looked up from.
	 */
	CMemberKey getKey();
	Set<CMemberAssociation> getAssociations(CAddress address);
	Set<CMemberAssociation> getAssociations(CAddress address, CMemberAssociationType type);
	CDimension getDimension();
}
