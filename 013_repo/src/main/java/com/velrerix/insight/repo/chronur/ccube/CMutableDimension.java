/*
 * A dimension that can grow: adding a member by key returns it as mutable.
 */
package com.velrerix.insight.repo.chronur.ccube;

public interface CMutableDimension extends CDimension {
	CMutableMember addMember(CMemberKey key);
}
