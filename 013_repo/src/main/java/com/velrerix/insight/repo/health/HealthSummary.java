package com.velrerix.insight.repo.health;

import java.math.BigDecimal;
import java.util.List;

/**
 * Can be used to represent a score and rating
 */
public interface HealthSummary {
    /**
     * Should report true when no samples back the rating; implementations then pair this with
     * NOSAMPLE.
     */
    boolean hasNoSamples();
    
    boolean hasSmallSamples();
    
    HealthRating getRating();
    
    String getNote();
    
    BigDecimal getScore();

    List<HealthZone> getZones();
}
