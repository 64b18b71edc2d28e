/*
 * Resolves a write conflict by keeping the incoming cell and discarding the existing one.
 */
package com.velrerix.insight.repo.chronur.cdata;

import com.velrerix.insight.repo.chronur.ccube.CCell;

public class OverwriteCCellValueMerger implements CCellValueMerger {
	public OverwriteCCellValueMerger() {
	}

	@Override
	public CCell merge(CCell newVal, CCell existing) {
		return newVal;
	}
}
