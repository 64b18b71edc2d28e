package com.velrerix.insight.repo.chronur.cdata;

import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;

/**
 * Store of cells by address; each update passes the merger that decides how a new value combines
 * with an existing one.
 */
public interface CCellRepo {
    /**
     * Update the address with the new value - if exists, then call the merger
     * @param addr Target address
     * @param newVal The new/updated value
     * @param merger The {@link CCellValueMerger} to call if the address already exists
     */
    void updateCell(CAddress addr, CCell newVal, CCellValueMerger merger);
    
    /**
     * Find the cell associated with the address
     * @param addr The required address
     * @return Optional {@link CCell} result - may be only a NULL one
     */
    CCell findCell(CAddress addr);
}
