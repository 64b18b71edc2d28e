/*
 * Compares health zones by the natural order of their ratings; the shared INSTANCE is used when
 * zones are sorted.
 */
package com.velrerix.insight.repo.health;

import java.util.Comparator;

/**
 * Orders health zones by their rating
 */
public class DescendingHealthZoneComparator implements Comparator<HealthZone> {
    public static final DescendingHealthZoneComparator INSTANCE=new DescendingHealthZoneComparator();
    public int compare(HealthZone o1, HealthZone o2) {
        return o1.getRating().compareTo(o2.getRating());
    }
}
