package com.velrerix.insight.repo.chronur.ccube;

import java.util.Collection;

/**
 * Reduces a collection of cells into a single cell.
 */
public interface CCellReducer {
    /**
     * Combines the cells rolled up toward the target address into one cell.
     */
    CCell reduce(CAddress targetAddr, Collection<CCell> cells);
}
