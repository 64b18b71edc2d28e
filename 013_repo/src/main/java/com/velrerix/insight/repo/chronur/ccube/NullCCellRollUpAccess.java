/*
 * Roll-up access that returns null for every address and context, not CCell.NO_VALUE.
 */
package com.velrerix.insight.repo.chronur.ccube;

public class NullCCellRollUpAccess implements CCellRollUpAccess {

    @Override
    public CCell getCell(CAddress address, CCubeQueryContext context) {
        return null;
    }

}
