package com.velrerix.insight.repo.chronur.ccube;

import java.util.List;

/**
 * A coordinate in the {@link CCube} layout. The address is made up of {@link CMember}-s 
 * that represent one coordinate in each dimension.
 */
public interface CAddress {
	/**
	 * Implementations compare and key addresses by this order.
	 */
	List<CMember> getMembers(); // assume order is the same as the cube's dimensions order
	CMember getMember(CDimension dim); // properly handles case where no dimension found
	
	/**
	 * Returns a new address with the member of the same dimension replaced.
	 */
	CAddress makeSwappedAddress(CMember newMember);
	
	CAddressKey getKey();
}
