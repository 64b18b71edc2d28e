package com.velrerix.insight.repo.metric;

/**
 * Units in which metric data is denominated.  these can be
 * used as suffixes to metric data when printing it for user consumption.
 */
public enum MetricUnits {

    NONE,
    MILLIS,  // time
    BYTES,   
    /**
     * Index values, not a physical unit.
     */
    HEALTH,  // NAPDEX, etc. Some user-friendly health index.
   
    ;
    
}
