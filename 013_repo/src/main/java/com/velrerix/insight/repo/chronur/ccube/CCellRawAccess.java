package com.velrerix.insight.repo.chronur.ccube;

/**
 * Manages access to the cell data stored in a cube - *without* automatically applying
 * a roll-up policy to calculate a non-existing cell
 */
public interface CCellRawAccess {
	/**
	 * Returns the cell stored at the address, with no roll-up applied.
	 */
	CCell getCell(CAddress address);
}
