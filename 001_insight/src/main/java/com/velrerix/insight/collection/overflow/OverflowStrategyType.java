package com.velrerix.insight.collection.overflow;

/**
 * The overflow strategies to choose from with {@link OverflowStrategyHolder#OVERFLOW_STRATEGY_TYPE}.
 */
public enum OverflowStrategyType {
    /**
     * Past the frame limit, operations are only counted per type
     */
    COUNT(CountOperationsTraceOverflowStrategy.getInstance());

    /**
     * Bound when the constant is initialized, so getStrategy() returns the same object on every
     * call.
     */
    private final OverflowStrategy strategy;

    OverflowStrategyType(OverflowStrategy overflowStrategy) {
        strategy = overflowStrategy;
    }

    public OverflowStrategy getStrategy() {
        return strategy;
    }
}
