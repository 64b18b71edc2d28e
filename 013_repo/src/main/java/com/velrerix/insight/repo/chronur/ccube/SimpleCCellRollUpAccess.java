/*
 * Answers a cell for an address either from raw cell access or by rolling up. When the finder
 * reports a roll-up, each target member is swapped into the address and looked up recursively with
 * the next-depth context. The reducer then combines those results into one cell. The context's
 * minDepth decides whether raw cells are tried before roll-up, and maxDepth bounds how deep the
 * recursion goes.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SimpleCCellRollUpAccess implements CCellRollUpAccess {
    private final CCellRawAccess cellAccess;
    private final CCellReducer reducer;
    private final CRollUpFinder rollUpFinder;

    public SimpleCCellRollUpAccess(CCellRawAccess cellAccess, CCellReducer reducer) {
        this(cellAccess, reducer, new AssociationCRollUpFinder());
    }

    public SimpleCCellRollUpAccess(CCellRawAccess cellAccess, CCellReducer reducer, CRollUpFinder rollUpFinder) {
        this.cellAccess = cellAccess;
        this.reducer = reducer;
        this.rollUpFinder = rollUpFinder;
    }

    @Override
    public CCell getCell(CAddress address, CCubeQueryContext context) {
        boolean alreadyCheckedCellAccess = false;

        // The raw lookup comes first only once minDepth has fallen to zero; a null result is
        // remembered so the lookup is not repeated below.
        if (context.getMinDepth() <= 0) {
            CCell foundCell = cellAccess.getCell(address);
            if (foundCell != null) {
                return foundCell;
            }
            alreadyCheckedCellAccess = true;
        }

        CRollUp rollUp = rollUpFinder.getRollUp(address, context.getExcludedDimensions());
        // With nothing to roll up, raw cells are used even above minDepth because there is no
        // other source; a missing cell becomes NO_VALUE.
        if (rollUp == null) {
            CCell foundCell = null;
            if (!alreadyCheckedCellAccess) {
                foundCell = cellAccess.getCell(address);                
            }
            if (foundCell != null) {
                return foundCell;
            } else {
                return CCell.NO_VALUE;
            }
        } else {
            // Rolling up needs a positive maxDepth: with maxDepth 1 one level is rolled, and
            // sub-lookups get 0, so they return NO_VALUE wherever a further roll-up exists.
            if (context.getMaxDepth() <= 0) {
                return CCell.NO_VALUE;
            }
            
            CCubeQueryContext subContext = context.getNextDepthContext();
            CCell res = getRollUpValue(rollUp, subContext);
            return res;
        }
    }

    private CCell getRollUpValue(CRollUp rollUp, CCubeQueryContext subContext) {
        CAddress rollUpAddress = rollUp.getAddress();
        Set<CMember> members = rollUp.getMembers();
        // Sub-cells follow the member set's iteration order, which decides the cell
        // FirstCCellReducer picks.
        Collection<CCell> subCells = new ArrayList<CCell>(members.size());
        for (CMember member : members) {
            CAddress subAddr = rollUpAddress.makeSwappedAddress(member);
            CCell subValue = getCell(subAddr, subContext);
            subCells.add(subValue);
        }
        return reducer.reduce(rollUpAddress, subCells);
    }

    public CCellRawAccess getCellAccess() {
        return cellAccess;
    }

    public CCellReducer getReducer() {
        return reducer;
    }

}
