/*
 * Holds the result of an Apdex calculation: the score and its rating, the sample count with a
 * small-sample flag, the satisfied, tolerated and frustrated breakdown, and the threshold used.
 * The constructor stores each value as given in a final field and derives or checks nothing. The
 * breakdown object itself stays mutable.
 */
package com.velrerix.insight.repo.util.apdex;

import java.math.BigDecimal;

public class Apdex {

    private final BigDecimal score;
    private final ApdexRating rating;
    private final boolean smallSample;
    private final long numSamples;
    private final ApdexBreakdown breakdown;
    private final BigDecimal threshold;

    public Apdex(BigDecimal score,
                 ApdexRating rating,
                 boolean smallSample,
                 long numSamples,
                 ApdexBreakdown breakdown,
                 BigDecimal threshold) {
        this.score = score;
        this.rating = rating;
        this.smallSample = smallSample;
        this.numSamples = numSamples;
        this.breakdown = breakdown;
        this.threshold = threshold;
    }

    public BigDecimal getScore() {
        return score;
    }

    public ApdexRating getRating() {
        return rating;
    }

    public boolean isSmallSample() {
        return smallSample;
    }

    public long getNumSamples() {
        return numSamples;
    }

    public ApdexBreakdown getBreakdown() {
        return breakdown;
    }

    public BigDecimal getThreshold() {
        return threshold;
    }

    /**
     * Result for zero samples: zero score and threshold, the NOSAMPLE rating, the small-sample
     * flag set, and a breakdown whose counts are all zero. This matches what ApdexRating.getRating
     * returns for zero samples.
     */
    public static Apdex makeEmptyApdex() {
        return new Apdex(new BigDecimal(0), ApdexRating.NOSAMPLE, true, 0, new ApdexBreakdown(), new BigDecimal(0));
    }
}
