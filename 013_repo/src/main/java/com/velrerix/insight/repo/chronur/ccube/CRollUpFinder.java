/*
 * Looks up a roll-up for an address while excluding the given dimensions.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.Set;

public interface CRollUpFinder {
	CRollUp getRollUp(CAddress address, Set<CDimension> excludeDims);
}
