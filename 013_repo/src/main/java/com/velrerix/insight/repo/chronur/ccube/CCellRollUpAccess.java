package com.velrerix.insight.repo.chronur.ccube;

/**
 * Manages access to the cell data stored in a cube *together with* applying a roll-up
 * for calculating non-existing cells (e.g., if we roll up to different time granularity).
 */
public interface CCellRollUpAccess {
	/**
	 * @param address
	 * @param context a {@link CCubeQueryContext} indicating from which dimensions and from 
	 * what depth/height we'd like to get the cell.
	 * @return The {@link CCell} found or {@link CCell#NO_VALUE} if no such cell.
	 */
	CCell getCell(CAddress address, CCubeQueryContext context);
}
