package com.velrerix.insight.histogram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <P>A &quot;dense&quot; representation of a histogram. It contains all
 * the bins between {@link #getStart()} and {@link #getEnd()}.</P>
 *
 */
public class Histogram {
    /**
     * getStart and getEnd read the first and last bin, so bins are expected to be added in
     * ascending order.
     */
    private final List<Bin> bins;

    public Histogram() {
        bins = new ArrayList<Bin>();
    }

    public Histogram(Collection<? extends Bin> list) {
        // Copies the collection, so later changes to the argument do not reach this histogram.
        bins = new ArrayList<Bin>(list);
    }

    public void addBin(long value, double start, double end) {
        bins.add(new Bin(value, start, end));
    }

    public List<Bin> getBins() {
        // Read-only view; new bins go through addBin.
        return Collections.unmodifiableList(bins);
    }

    /**
     * @return The value of the {@link Bin#getStart()} of the first bin
     * in this histogram. <B>Note:</B> if the histogram is empty then
     * {@link Double#NEGATIVE_INFINITY} is returned.
     */
    public double getStart() {
       if (bins.isEmpty()) {
           return Double.NEGATIVE_INFINITY;
       } else {
           return bins.get(0).getStart();
       }
    }

    /**
     * @return The value of the {@link Bin#getEnd()} of the last bin in
     * this histogram. <B>Note:</B> if the histogram is empty then
     * {@link Double#POSITIVE_INFINITY} is returned.
     */
    public double getEnd() {
        if (bins.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        } else {
            return bins.get(bins.size()-1).getEnd();
        }
    }

    @Override
    public String toString() {
        return String.valueOf(bins);
    }
}
