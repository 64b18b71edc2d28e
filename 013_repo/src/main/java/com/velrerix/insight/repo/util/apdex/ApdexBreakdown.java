/*
 * Mutable counters that sort samples into satisfied, tolerated and frustrated buckets. The
 * no-argument constructor starts every bucket at zero, and each increment adds one.
 */
package com.velrerix.insight.repo.util.apdex;

public class ApdexBreakdown {

    private long satisfied;
    private long tolerated;
    private long frustrated;

    public ApdexBreakdown() {
    }

    public ApdexBreakdown(long satisfied, long tolerated, long frustrated) {
        this.satisfied = satisfied;
        this.tolerated = tolerated;
        this.frustrated = frustrated;
    }

    public void incrementSatisfied() {
        satisfied++;
    }

    public void incrementTolerated() {
        tolerated++;
    }

    public void incrementFrustrated() {
        frustrated++;
    }

    public long getSatisfied() {
        return satisfied;
    }

    public long getTolerated() {
        return tolerated;
    }

    public long getFrustrated() {
        return frustrated;
    }

    /**
     * Sum of the three buckets; for example, 5 satisfied, 3 tolerated and 2 frustrated give 10.
     */
    public long getTotal() {
        return satisfied + tolerated + frustrated;
    }
}
