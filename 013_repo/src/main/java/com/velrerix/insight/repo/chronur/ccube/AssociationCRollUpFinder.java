/*
 * Finds the roll-up for a cube address from member associations. Members are walked in address
 * order with excluded dimensions skipped, and the first member with roll-up-from associations
 * yields a CRollUp of its dimension with the associations' targets. Returns null when no member
 * qualifies.
 */
package com.velrerix.insight.repo.chronur.ccube;

import java.util.HashSet;
import java.util.Set;

public class AssociationCRollUpFinder implements CRollUpFinder {

    public AssociationCRollUpFinder() {
        super();
    }

    @Override
    public CRollUp getRollUp(CAddress address, Set<CDimension> excludeDims) {
        for (CMember member : address.getMembers()) {
            CDimension dim = member.getDimension();
            if (excludeDims.contains(dim)) {
                continue;
            }
            Set<CMemberAssociation> rollFrom = member.getAssociations(address, CMemberAssociationType.ROLLS_UP_FROM);
            if (!rollFrom.isEmpty()) {
                // only the first dimension that rolls up is used
                Set<CMember> targets = getTargetsOfAssociations(rollFrom);
                return new CRollUp(address, dim, targets);
            }
        }
        return null;
    }

    private Set<CMember> getTargetsOfAssociations(Set<CMemberAssociation> associations) {
        // Using a set drops repeated targets, so two associations to the same member give one
        // sub-cell lookup.
        Set<CMember> targets = new HashSet<CMember>(associations.size());
        for (CMemberAssociation assoc : associations) {
            targets.add(assoc.getTarget());
        }
        return targets;
    }

}
