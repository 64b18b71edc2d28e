/*
 * Counts values per bin number of a given HistogramDefinition, keeping one mutable counter per bin
 * in a map whose entries are created on first touch. Single values, raw bin increments and whole
 * sparse histograms all feed the same counters, and getSparseHistogram turns them into a sorted
 * snapshot.
 */
package com.velrerix.insight.histogram;

import com.velrerix.insight.util.MutableLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to ease accumulation and updates of histograms
 */
public class HistogramAccumulator {
    private Map<Integer,MutableLong> binData;
    private HistogramDefinition def;

    public HistogramAccumulator(HistogramDefinition histDefinition) {
        binData = new HashMap<Integer,MutableLong>();
        def = histDefinition;
    }

    /**
     * Reading a bin that was never touched stores a zero counter, so that bin then appears with
     * count 0 in getSparseHistogram.
     */
    public long get(int binNumber) {
        MutableLong res = getOrCreateBin(binNumber);
        return res.get();
    }

    public void add(double value) {
        // The definition picks the key, and with the gauge definition a negative value maps to bin
        // -1.
        int binNum = def.getBinForValue(value);
        MutableLong bin = getOrCreateBin(binNum);
        bin.increment(1L);
    }

    public void incrementBin(int binNum, long incr) {
        MutableLong bin = getOrCreateBin(binNum);
        bin.increment(incr);
    }

    public void add(double[] values) {
        for (double value : values) {
            add(value);
        }
    }

    /**
     * Bin numbers are used as they stand, so histo is assumed to use the same definition as this
     * accumulator.
     */
    public void add(SparseHistogram histo) {
        for (IndexedBin addBin : histo.getBins()) {
            MutableLong bin = getOrCreateBin(addBin.getBinNumber());
            bin.increment(addBin.getCount());
        }
    }

    private MutableLong getOrCreateBin(int binNum) {
        Integer binValue = Integer.valueOf(binNum);
        MutableLong res = binData.get(binValue);
        if (res == null) {
            res = new MutableLong(0l);
            binData.put(binValue, res);
        }
        return res;
    }

    public SparseHistogram getSparseHistogram() {
        List<IndexedBin> res = new ArrayList<IndexedBin>(binData.size());
        for (Map.Entry<Integer, MutableLong> ent : binData.entrySet()) {
            res.add(new IndexedBin(ent.getKey().intValue(), ent.getValue().get()));
        }

        // HashMap order is unspecified, and sorting by bin number puts the bins in ascending
        // order.
        Collections.sort(res);
        return new SparseHistogram(def, res);
    }
}
