package com.velrerix.insight.repo.chronur.cdata;

import com.velrerix.insight.repo.chronur.ccube.CCell;

/**
 * MemoryCCellRepo calls this only when the address already holds a value, and stores the result in
 * its place.
 */
public interface CCellValueMerger {
    /**
     * Create a merged {@link CCell} that combines the new and existing values
     * @param newVal The new/updated value
     * @param existing The existing value
     * @return The merged value - <B>Note:</B> may <U>not</U> be <code>null</code>.
     */
    CCell merge(CCell newVal, CCell existing);
}
