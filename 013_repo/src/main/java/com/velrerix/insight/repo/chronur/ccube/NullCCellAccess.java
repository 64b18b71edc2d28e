/*
 * Raw cell access that finds nothing: each address yields CCell.NO_VALUE, never null.
 */
package com.velrerix.insight.repo.chronur.ccube;

public class NullCCellAccess implements CCellRawAccess {

    @Override
    public CCell getCell(CAddress addr) {
        return CCell.NO_VALUE;
    }

}
