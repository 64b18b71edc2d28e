package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.operation.OperationType;

/**
 * Gives the helper that decides collapsing for each operation type: the sibling helper for every type.
 */
public final class CollapsingFrameHelperFactory {
    private static final CollapsingFrameHelperFactory INSTANCE = new CollapsingFrameHelperFactory();

    private CollapsingFrameHelperFactory() {
    }

    public static CollapsingFrameHelperFactory getInstance() {
        return INSTANCE;
    }

    public CollapsingFrameHelper get(OperationType type) {
        // The type is ignored: every operation type gets the same sibling helper.
        return CollapsingSiblingFrameHelper.getInstance();
    }
}
