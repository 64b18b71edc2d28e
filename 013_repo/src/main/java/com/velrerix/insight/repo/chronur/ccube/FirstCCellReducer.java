/*
 * Reduces sub-cells by taking the first in iteration order; an empty collection throws
 * NoSuchElementException.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.Collection;

public class FirstCCellReducer implements CCellReducer {

    @Override
    public CCell reduce(CAddress targetAddr, Collection<CCell> cells) {
        return cells.iterator().next();
    }

}
