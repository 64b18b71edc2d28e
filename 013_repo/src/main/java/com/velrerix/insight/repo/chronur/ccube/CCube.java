package com.velrerix.insight.repo.chronur.ccube;

import java.util.List;

/**
 * A multi-dimensional store of cells keyed by addresses with one member per dimension.
 */
public interface CCube {
	CCubeKey getKey();
	
	void addDimension(CDimension dim);

	List<CDimension> getDimensions();
	CDimension getDimensionByKey(CDimensionKey key);
	
	/**
	 * Gets the {@link CCell} stored at the specified address.  
	 * NOTE: If no cell exists, no roll up will be applied
	 * @param address
	 */
	CCell getCell(final CAddress address);
	
	/**
	 * Get a cell stored at the address using the given roll up context.
	 * If there is roll-up cells exists) on a specific member such that
	 * the member's dimension is part of the {@link CCubeQueryContext#getExcludedDimensions()} then
	 * it won't be added to the aggregated roll-up result   
	 * @param address
	 * @param context may/should use {@link CCubeQueryContext#getNextDepthContext()}
	 */
	CCell getCell(final CAddress address, final CCubeQueryContext context);
	
	/**
	 * Construct a new address with the given members added to the address 
	 * @param members
	 */
	CAddress address(final CMember... members);
	
	/**
	 * The access used by the context-based getCell to fetch or roll up cells.
	 */
	void setCellAccess(final CCellRollUpAccess cellAccess);
	CCellRollUpAccess getCellAccess();
}
