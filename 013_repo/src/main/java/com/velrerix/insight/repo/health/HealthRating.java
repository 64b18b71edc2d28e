/*
 * Turns a sample count and a score into a health band by checking fixed decimal thresholds from
 * highest to lowest.
 */
package com.velrerix.insight.repo.health;

import java.math.BigDecimal;

public enum HealthRating     {
    EXCELLENT("0.94"), 
    GOOD("0.85"), 
    FAIR("0.70"), 
    POOR("0.50"), 
    UNACCEPTABLE("0.00"),
    NOSAMPLE(null); 
    
    private BigDecimal threshold;
    
    /**
     * Only NOSAMPLE passes null, so it is the only rating with no threshold.
     */
    HealthRating(String threshold) {
        if (threshold==null) {
            this.threshold=null;
        } else {
            this.threshold=new BigDecimal(threshold);
        }
    }
    
    public BigDecimal getThreshold() {
        return threshold;
    }
    
    
    /**
     * A zero count returns NOSAMPLE before the score is read. Otherwise the first threshold the
     * score reaches wins: 0.90 misses 0.94 but reaches 0.85, giving GOOD.
     */
    public static HealthRating getRating(long numSamples, BigDecimal score) {
        if (numSamples==0) {
            return NOSAMPLE;
        }
        if (score.compareTo(EXCELLENT.threshold)>=0) {
            return EXCELLENT;
        }
        if (score.compareTo(GOOD.threshold)>=0) {
            return GOOD;
        }
        if (score.compareTo(FAIR.threshold)>=0) {
            return FAIR;
        }
        if (score.compareTo(POOR.threshold)>=0) {
            return POOR;
        }
        return UNACCEPTABLE;
    }
}
