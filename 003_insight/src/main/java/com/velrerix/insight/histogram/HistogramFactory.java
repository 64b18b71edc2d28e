package com.velrerix.insight.histogram;

import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder that turns a gauge's sparse histogram into a dense one with a bounded number of bins. It
 * can add open-ended outlier bins below start and above end.
 */
public class HistogramFactory {
    // Required everywhere
    private GaugeMetricValue metricValue;
    private int binsCount;
    private HistogramDefinition definition;
    private boolean lowOutliers;
    private boolean highOutliers;

    // Required when creating the same histogram for many values - used to
    // re-align the bins

    private double start;
    private double end;

    /**
     * Defaults are one bin, the gauge definition, no outlier bins and an unbounded range.
     */
    private HistogramFactory(GaugeMetricValue gaugeValue) {
        metricValue = gaugeValue;
        binsCount = 1;
        definition = InsightGaugeHistogramDefinition.getInstance();
        lowOutliers = false;
        highOutliers = false;
        start = Double.NEGATIVE_INFINITY;
        end = Double.POSITIVE_INFINITY;
    }

    public static HistogramFactory forValue(GaugeMetricValue metricValue) {
        return new HistogramFactory(metricValue);
    }

    public Histogram build() {
        SparseHistogram sparseMetric = metricValue.getHistogram();
        Histogram metricHistogram = sparseMetric.getFullHistogram(definition);
        // Pads with empty bins so that the bin for end, and at least binsCount bins, exist before
        // slicing.
        List<Bin> rawBins = growTo(metricHistogram.getBins(), end, binsCount);
        List<Bin> histBins = new ArrayList<Bin>();
        int binCount = binsCount;
        // Range bounds are widened to the edges of the bins containing them. For example,
        // monotonic start 2.5 and end 4.2 become 2 and 5.
        double startHistory = definition.getBinDefinition(Math.max(0, definition.getBinForValue(start))).getStart();
        double endHistory   = definition.getBinDefinition(definition.getBinForValue(end)).getEnd();

        // Each outlier bin uses one of the requested slots. The in-range part gets binsCount minus
        // one per outlier bin.
        if (lowOutliers) {
            binCount -= 1;
            histBins.add(
                    new Bin(collapse(collect(rawBins, Double.NEGATIVE_INFINITY, startHistory)).getCount(),
                            Double.NEGATIVE_INFINITY,
                            startHistory));
        }

        if (highOutliers) {
            binCount -= 1;
            histBins.add(
                    new Bin(collapse(collect(rawBins, endHistory, Double.POSITIVE_INFINITY)).getCount(),
                            endHistory,
                            Double.POSITIVE_INFINITY));
        }
        histBins.addAll(
                toSize(collect(rawBins, startHistory, endHistory), binCount));
        // Outlier bins were added ahead of the in-range bins, so the list is sorted before it is
        // returned.
        Collections.sort(histBins);
        return new Histogram(histBins);
    }

    public HistogramFactory bins(int bins) {
        binsCount = bins;
        return this;
    }

    public HistogramFactory definition(HistogramDefinition histDefinition) {
        definition = histDefinition;
        return this;
    }

    public HistogramFactory start(double startValue) {
        start = startValue;
        return this;
    }

    public HistogramFactory end(double endValue) {
        end = endValue;
        return this;
    }

    public HistogramFactory lowOutliers() {
        lowOutliers = true;
        return this;
    }

    public HistogramFactory highOutliers() {
        highOutliers = true;
        return this;
    }

    private List<Bin> collect(List<Bin> bins, double startValue, double endValue) {
        // Turns the value range into list indices. This relies on list index i holding definition
        // bin i, which growTo keeps by filling from bin zero. An infinite bound means the start or
        // end of the list.
        int startBin = Double.NEGATIVE_INFINITY != startValue ? binNumberFor(startValue) : 0;
        int endBin = Double.POSITIVE_INFINITY != endValue ? binNumberFor(endValue) : bins.size();
        if (endBin > bins.size()) {
            endBin = bins.size();
        }
        // A start past the list, or an empty slice, yields one zero-count bin spanning the
        // requested range. This way collapse never receives an empty list.
        List<Bin> collected = startBin < bins.size() ? bins.subList(startBin, endBin) : Collections.<Bin>emptyList();
        if (collected.isEmpty()) {
            return Collections.singletonList(new Bin(0l, startValue, endValue));
        } else {
            return collected;
        }
    }

    /**
     * Makes sure the histogram includes all the bins until the bin for
     * the provided value can be found. Fills in with &quot;empty&quot; bins
     * if needed. If the first bin does not start at zero, empty bins are
     * prepended from bin zero up to the first bin's start.
     * @param bins the bins to grow
     * @param endValue If {@link Double#POSITIVE_INFINITY} then grows to <code>minCount</code>
     *                 bins in length, else grows until the required bin for the <code>endValue</code> can be
     *                 reached.
     * @param minCount minimum required bins count
     * @return An unmodifiable list of the grown bins. The list is NEW and
     *         independent of the original one
     */
    private List<Bin> growTo(List<Bin> bins, double endValue, int minCount) {
        int neededBins;
        if (Double.POSITIVE_INFINITY != endValue) {
            neededBins = definition.getBinForValue(endValue);
        } else {
            neededBins = minCount;
        }

        if (neededBins < minCount) {
            neededBins = minCount;
        }

        List<Bin> grownBins = new ArrayList<Bin>(bins);
        if (grownBins.isEmpty()) {
            grownBins.add(emptyBinAt(0));
        }

        // Prepends empty bins from bin zero until one ends at or past the first bin's start. For
        // example, a monotonic first bin starting at 3 gets empty bins 0, 1 and 2.
        if (grownBins.get(0).getStart() != 0) {
            double fillTo = grownBins.get(0).getStart();
            List<Bin> prefixBins = new ArrayList<Bin>();
            int count = 0;
            BinDefinition binDef;
            do {
                binDef = definition.getBinDefinition(count);
                count++;
                prefixBins.add(new Bin(0, binDef.getStart(), binDef.getEnd()));
            } while (fillTo > binDef.getEnd());

            grownBins.addAll(0, prefixBins);
        }

        // Appends the next definition bin each time, so the list index keeps matching the bin
        // number.
        while (grownBins.size() < neededBins) {
            grownBins.add(emptyBinAt(grownBins.size()));
        }

        return Collections.unmodifiableList(grownBins);
    }

    private Bin emptyBinAt(int index) {
        BinDefinition binDef = definition.getBinDefinition(index);
        return new Bin(0l, binDef.getStart(), binDef.getEnd());
    }

    /**
     * Collapses bins until the number of bins is bound by the provided value
     *
     * @param bins the list of bins
     * @param numBins the maximum number of bins allowed
     * @return the new list of bins
     */
    private List<Bin> toSize(List<Bin> bins, int numBins) {
        // A list already within the limit is padded with empty bins up to numBins instead of being
        // left short.
        if (bins.size() <= numBins) {
            List<Bin> padded = new ArrayList<Bin>(bins);
            int next = binNumberFor(padded.get(padded.size() - 1).getEnd());
            while (padded.size() < numBins) {
                padded.add(emptyBinAt(next++));
            }
            return padded;
        }

        List<Bin> binsCopy = new ArrayList<Bin>(bins);
        // Each group from ListUtil.partition is collapsed into one bin that sums its counts and
        // spans its range.
        List<List<Bin>> subLists = ListUtil.partition(binsCopy, numBins);
        List<Bin> res = new ArrayList<Bin>(numBins);

        for (List<Bin> subList: subLists) {
            res.add(collapse(subList));
        }

        return res;
    }

    /**
     * A value lying exactly on a bin's end is counted in the next bin. For example, gauge value
     * 1.2 maps to bin 1, whose end is 1.2, so 2 is returned.
     */
    private int binNumberFor(double value) {
        int bin = definition.getBinForValue(value);
        if (value == definition.getBinEnd(bin)) {
            bin++;
        }
        return bin;
    }

    /**
     * Sums the counts and spans from the first bin's start to the last bin's end. The list must be
     * non-empty and in ascending order.
     */
    static Bin collapse(List<Bin> bins) {
        long total = 0;
        for (Bin b : bins) {
            total += b.getCount();
        }
        Bin firstBin = bins.get(0);
        Bin lastBin  = bins.get(bins.size()-1);
        return new Bin(total, firstBin.getStart(), lastBin.getEnd());
    }

}
