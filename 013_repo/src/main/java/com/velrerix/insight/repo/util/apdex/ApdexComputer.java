/*
 * Turns response times in milliseconds into an Apdex result: each sample counts as satisfied,
 * tolerated or frustrated against a threshold given in seconds, and the counts give the score and
 * rating.
 */
package com.velrerix.insight.repo.util.apdex;

import java.math.BigDecimal;

public class ApdexComputer {
    public static final int SMALL_SAMPLE_THRESHOLD = 100;

    private final BigDecimal threshold;

    public ApdexComputer(BigDecimal thresholdValue) {
        // convert the threshold from seconds to milliseconds
        threshold = thresholdValue.multiply(new BigDecimal(1000));
    }

    public Apdex compute(double... responseTimes) {
        ApdexBreakdown breakdown = computeBreakdown(responseTimes);
        boolean smallSample = isSmallSample(breakdown);
        BigDecimal score = getScore(breakdown);

        // The threshold goes back to seconds for the result, so 0.5 is held as 500 internally and
        // reported as 0.5.
        return new Apdex(score, ApdexRating.getRating(breakdown.getTotal(), score), smallSample, responseTimes.length,
                breakdown, threshold.divide(new BigDecimal(1000)));
    }

    public boolean isSmallSample(ApdexBreakdown bd) {
        return bd.getTotal() < SMALL_SAMPLE_THRESHOLD;
    }

    public BigDecimal getThreshold() {
        return threshold.divide(new BigDecimal(1000));
    }

    public static BigDecimal getScore(ApdexBreakdown bd) {
        return getScore(bd.getSatisfied(), bd.getTolerated(), bd.getFrustrated());
    }

    public static BigDecimal getScore(long satisfied, long tolerated, long frustrated) {
        long total = satisfied + tolerated + frustrated;
        if (total == 0) {
            // With no samples there is no score, so an empty call yields null rather than dividing
            // by zero.
            return null;
        }

        double halfTolerated = tolerated / 2.0;
        double numerator = satisfied + halfTolerated;
        // Example: 60 satisfied, 30 tolerated and 10 frustrated give (60 + 15) / 100 = 0.75;
        // building from a double keeps its full binary value.
        return new BigDecimal(numerator / total);
    }

    public ApdexBreakdown computeBreakdown(double... vals) {
        ApdexBreakdown res = new ApdexBreakdown();
        double dThreshold = threshold.doubleValue();
        double frustratedThreshold = dThreshold * 4.0;

        for (int i = 0; i < vals.length; i++) {
            // With a 0.5 s threshold, 400 ms is satisfied, 500 and 2000 ms are tolerated, and 2001
            // ms is frustrated.
            if (vals[i] < dThreshold) {
                res.incrementSatisfied();
            } else if (vals[i] > frustratedThreshold) {
                res.incrementFrustrated();
            } else {
                res.incrementTolerated();
            }
        }

        return res;
    }
}
