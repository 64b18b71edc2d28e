/*
 * Maps an Apdex score to a rating band and its matching HealthRating. Each band stores its
 * inclusive lower bound as a BigDecimal. NOSAMPLE has no bound and is chosen only by sample count.
 */
package com.velrerix.insight.repo.util.apdex;

import com.velrerix.insight.repo.health.HealthRating;

import java.math.BigDecimal;

public enum ApdexRating {

    EXCELLENT("0.94", HealthRating.EXCELLENT),
    GOOD("0.85", HealthRating.GOOD),
    FAIR("0.70", HealthRating.FAIR),
    POOR("0.50", HealthRating.POOR),
    UNACCEPTABLE("0.00", HealthRating.UNACCEPTABLE),
    NOSAMPLE(null, HealthRating.NOSAMPLE);

    private BigDecimal threshold;
    private HealthRating healthRating;

    /**
     * Building the BigDecimal from a string keeps the exact decimal, for example 0.94, with no
     * binary double rounding.
     */
    private ApdexRating(String threshold, HealthRating healthRating) {
        if (threshold == null) {
            this.threshold = null;
        } else {
            this.threshold = new BigDecimal(threshold);
        }
        this.healthRating = healthRating;
    }

    /**
     * Zero samples return NOSAMPLE before the score is read. Otherwise the bounds are tested from
     * highest to lowest and each is inclusive: 0.94 gives EXCELLENT, 0.90 gives GOOD, 0.50 gives
     * POOR, and anything below 0.50, including negative scores, gives UNACCEPTABLE.
     */
    public static ApdexRating getRating(long numSamples, BigDecimal score) {
        if (numSamples == 0) {
            return NOSAMPLE;
        } else if (score.compareTo(EXCELLENT.threshold) >= 0) {
            return EXCELLENT;
        } else if (score.compareTo(GOOD.threshold) >= 0) {
            return GOOD;
        } else if (score.compareTo(FAIR.threshold) >= 0) {
            return FAIR;
        } else if (score.compareTo(POOR.threshold) >= 0) {
            return POOR;
        } else {
            return UNACCEPTABLE;
        }
    }

    public HealthRating getHealthRating() {
        return healthRating;
    }
}
