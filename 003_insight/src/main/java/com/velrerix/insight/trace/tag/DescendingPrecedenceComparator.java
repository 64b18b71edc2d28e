/*
 * Sorts trace tag rules so the highest precedence comes first; the comparator keeps no state, so
 * one shared instance serves all sorts.
 */
package com.velrerix.insight.trace.tag;

import java.util.Comparator;

public class DescendingPrecedenceComparator implements Comparator<TraceTagRule> {
    public static final DescendingPrecedenceComparator INSTANCE = new DescendingPrecedenceComparator();

    /* Orders rules by descending precedence value */
    @Override
    public int compare(TraceTagRule t1, TraceTagRule t2) {
        // The arguments are swapped, so precedence 5 sorts before 0.
        return new Integer(t2.getPrecedence()).compareTo(new Integer(t1.getPrecedence()));
    }
}
