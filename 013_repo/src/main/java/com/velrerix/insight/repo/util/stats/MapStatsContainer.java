/*
 * Contract for counting puts, gets and removes on a map and reporting each as a running total and
 * a per-second rate.
 */
package com.velrerix.insight.repo.util.stats;

public interface MapStatsContainer {
    long getNumPuts();
    long getNumGets();
    long getNumRemoves();
    double getPutsRatePerSecond();
    double getGetsRatePerSecond();
    double getRemovesRatePerSecond();
    void incrementPuts(long num);
    void incrementGets(long num);
    void incrementRemoves(long num);
}
