package com.velrerix.insight.bootstrap.generic.body;

/**
 * A wrapper that keeps at most {@link #limit} units of the body.
 */
public abstract class AbstractBoundedInsightBodyWrapper extends AbstractInsightBodyWrapper {
    protected final int limit;

    protected AbstractBoundedInsightBodyWrapper(int lmt) {
        limit = lmt;
    }

    /**
     * @return the size a buffer starts with: a quarter of the limit but at least 64, and never
     * more than the limit - e.g. 250 for limit 1000, 64 for limit 100, 10 for limit 10
     */
    public int getMinimunSize() {
        // A limit of 0 gives 0, and a negative limit comes back as it is, since min picks the
        // limit.
        return Math.min(limit, Math.max(64, limit / 4));
    }
}
