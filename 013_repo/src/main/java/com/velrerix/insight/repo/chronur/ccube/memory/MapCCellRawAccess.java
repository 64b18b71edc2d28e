/*
 * Looks up cells by address in a caller-supplied map, which is held by reference rather than
 * copied, so later changes to that map show through.
 */
package com.velrerix.insight.repo.chronur.ccube.memory;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCellRawAccess;

import java.util.Map;

public class MapCCellRawAccess implements CCellRawAccess {
	private final Map<CAddress,CCell> cells;

	public MapCCellRawAccess (Map<CAddress,CCell> cellsMap) {
		cells = cellsMap;
	}

	@Override
	public CCell getCell(CAddress address) {
		// Returns null for an address with no entry.
		return cells.get(address);
	}
}
