package com.velrerix.insight.histogram;

import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.MutableDouble;
import com.velrerix.insight.util.ObjectUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <P>A &quot;sparse&quot; representation of the histogram - only
 * the non-zero bins are kept.
 */
public class SparseHistogram implements Externalizable {
    /**
     * Also written as the first long of the stream and checked on read.
     */
    private static final long serialVersionUID = -3176054765150810998L;
    /*
     * NOTE !!! this value must be kept constant since it appears in the persistent
     * format of the histogram - DO NOT CHANGE IT !!!
     */
    private static final long withHistogramDefinitionUID = -5661325627883354326L;
    /**
     * Expected to be sorted by bin number, as getBinAfterPercentile walks it in order.
     */
    private List<IndexedBin> bins;
    /**
     * Written explicitly after the bins by writeExternal.
     */
    private transient HistogramDefinition histogramDefinition;

    public SparseHistogram() {
        this(InsightGaugeHistogramDefinition.getInstance());
    }

    public SparseHistogram(HistogramDefinition histDef) {
        this(histDef, null);
    }

    // NOTE: bins are assumed to have same histogram definition as instance
    public SparseHistogram(List<IndexedBin> indexedBins) {
        this(InsightGaugeHistogramDefinition.getInstance(), indexedBins);
    }

    /**
     * Throws when histDef is null. The list is wrapped, not copied, so later changes made through
     * the caller's reference still show through.
     */
    public SparseHistogram(HistogramDefinition histDef, List<IndexedBin> indexedBins) {
        histogramDefinition = histDef;
        if (histDef == null) {
            throw new IllegalStateException("No histogram definition provided");
        }

        // A null list becomes an empty list, so bins is never null after construction.
        bins = (null == indexedBins) ? Collections.<IndexedBin>emptyList() : Collections.unmodifiableList(indexedBins);
    }

    public HistogramDefinition getHistogramDefinition() {
        return histogramDefinition;
    }

    public List<IndexedBin> getBins() {
        return bins;
    }

    /**
     * Returns the first bin number at which the count of all preceding bins reaches percentile
     * percent of the total. If that never happens, it returns one past the last bin. For example,
     * with bin 1 = 2, bin 3 = 2 and percentile 50, the share before bin 3 is 0.5, so 3 is
     * returned.
     */
    public int getBinAfterPercentile(int percentile) {
        if (percentile == 0 || bins.isEmpty())
            return 0;
        // If every count is zero, each ratio is NaN, no bin matches, and lastBinIndex + 1 is
        // returned.
        double total = getTotalCount();
        double cutoff = percentile / 100.0;
        long runningCount = 0;
        int lastBinIndex = 0;
        for (IndexedBin bin : bins) {
            double currentPercentile = runningCount / total;
            if (currentPercentile >= cutoff) {
                return bin.getBinNumber();
            } else {
                runningCount += bin.getCount();
                lastBinIndex = bin.getBinNumber();
            }
        }
        return lastBinIndex + 1;
    }

    public long getTotalCount() {
        long total = 0;
        for (IndexedBin bin : bins) {
            total += bin.getCount();
        }
        return total;
    }

    /**
     * @param def The desired required definition to be used to create the &quot;full&quot;
     *            histogram.
     * @return A &quot;full&quot; non-sparse histogram - i.e., contains bins starting from first non-zero
     *        bin and ending with last non-zero bin with all the intervening zero ones represented. The
     *        definition of these bins is based on the provided definition.
     *
     * @throws IllegalArgumentException if null target definition provided
     * @throws IllegalStateException if non-unique count represented at a specific bin (should also be
     *                               discovered by an exception during construction)
     * @see SparseHistogram#SparseHistogram(com.velrerix.insight.histogram.HistogramDefinition)
     */
    public Histogram getFullHistogram(HistogramDefinition def) {
        // Translates to def first, so the dense bins use def's bin numbers and ranges.
        SparseHistogram xlatedSparse=getSparseHistogram(def);
        List<IndexedBin> populatedBins=xlatedSparse.getBins();
        if (ListUtil.size(populatedBins) <= 0) {
            return new Histogram();
        }
        /*
         * The primary task is to find the first and last bins
         */
        int firstNonZeroIndex=Integer.MAX_VALUE, lastNonZeroIndex=(-1);
        Map<Integer,Bin>  binsMap=new TreeMap<Integer,Bin>();
        for (IndexedBin indexBin : populatedBins) {
            int mappedIndex=indexBin.getBinNumber();
            BinDefinition   mappedBin=def.getBinDefinition(mappedIndex);
            long mappedValue=indexBin.getCount();
            // Zero counts are skipped so that they cannot set the first or last index.
            if (0L == mappedValue) {
                continue;
            }
            Bin binInstance=new Bin(mappedValue, mappedBin.getStart(), mappedBin.getEnd());
            Bin  prev=binsMap.put(Integer.valueOf(mappedIndex), binInstance);
            if (prev != null) {
                throw new IllegalStateException(new StringBuilder(100)
                                                    .append("getFullHistogram(").append(def).append(")")
                                                    .append(" ambiguous bin at index=").append(mappedIndex)
                                                    .append(" current=").append(binInstance)
                                                    .append("/prev=").append(prev)
                                                        .toString());
            }

            if (firstNonZeroIndex > mappedIndex) {
                firstNonZeroIndex = mappedIndex;
            }
            if (lastNonZeroIndex < mappedIndex) {
                lastNonZeroIndex = mappedIndex;
            }
        }

        // check if all bins are zero
        if (lastNonZeroIndex < 0) {
            return new Histogram();
        }

        // Create the full set of non-sparse bins
        List<Bin> resBins=new ArrayList<Bin>(lastNonZeroIndex - firstNonZeroIndex + 1);
        // Gaps between the first and last populated bins are filled with zero-count bins. For
        // example, bins 2 and 5 give the four bins 2, 3, 4 and 5.
        for (int mappedIndex=firstNonZeroIndex; mappedIndex <= lastNonZeroIndex; mappedIndex++) {
            Bin binValue=binsMap.get(Integer.valueOf(mappedIndex));
            if (null == binValue) {
                BinDefinition   mappedBin=def.getBinDefinition(mappedIndex);
                binValue = new Bin(0L, mappedBin.getStart(), mappedBin.getEnd());
            }
            resBins.add(binValue);
        }

        return new Histogram(resBins);
    }

    /**
     * @param def
     * @return A &quot;sparse&quot; version of the current instance to the desired
     * {@link HistogramDefinition target definition}. If same definition as current
     * one, then returns current instance.
     * @throws IllegalArgumentException if null target definition provided
     * @throws IllegalStateException if ambiguity detected during translation
     *                               process - e.g., same bin represented more
     *                               than once
     *
     * @see #translate(HistogramDefinition)
     */
    public SparseHistogram getSparseHistogram(HistogramDefinition def) {
        if (def == null) {
            throw new IllegalArgumentException("No target definition");
        }

        // When the definitions are equal (same class), this instance is returned unchanged.
        if (def.equals(getHistogramDefinition())) {
            return this;    // no need for temporary map and re-creation
        }

        Map<Integer, MutableDouble> binCountsMap=translate(def);
        if (MapUtil.size(binCountsMap) <= 0) {
            return new SparseHistogram(def, null);
        }

        List<IndexedBin>    resBins=new ArrayList<IndexedBin>(binCountsMap.size());
        for (Map.Entry<Integer, MutableDouble> binEntry : binCountsMap.entrySet()) {
            Integer binNumber=binEntry.getKey();
            MutableDouble   binValue=binEntry.getValue();
            // Fractional shares from translate are rounded bin by bin, so the new total may differ
            // from the source total.
            long binCount=Math.round(binValue.get());
            if (0L == binCount) {
                continue;   // can happen due to rounding
            }

            resBins.add(new IndexedBin(binNumber.intValue(), binCount));
        }

        Collections.sort(resBins);  // sort according to bin number within an instance

        return new SparseHistogram(def, resBins);
    }

    /**
     * @param def
     * @return A map of all the {@link BinDefinition target bin definitions} and the counts associated
     *         with them
     * @throws IllegalStateException if ambiguity detected during translation
     *                               process - e.g., same bin represented more
     *                               than once
     */
    protected Map<Integer, MutableDouble> translate(HistogramDefinition def) {
        if (def == null) {
            throw new IllegalArgumentException("No target definition");
        }

        if (bins.isEmpty()) {
            return Collections.emptyMap();
        }

        if (def.equals(getHistogramDefinition())) {
            return getBinCountsMap();
        }

        // Spreads each source bin's count over every target bin its range touches, in proportion
        // to the overlap length. For example, monotonic bin 1 ([1,2], count 10) maps to gauge bins
        // 1 to 4 as 2, 2.4, 2.88 and 2.72. Gauge bin 0 only touches it at 1 and gets 0.
        Map<Integer, MutableDouble> binCountsMap=new TreeMap<Integer,MutableDouble>();
        for (IndexedBin indexedBin : bins) {
            int binIndex=indexedBin.getBinNumber();
            BinDefinition binDef=histogramDefinition.getBinDefinition(binIndex);
            double binStart=binDef.getStart(), binEnd=binDef.getEnd();
            // translate the start/end of the current interval
            int mappedStartIndex=def.getBinForValue(binStart);
            int mappedEndIndex=def.getBinForValue(binEnd);

            double binCount=indexedBin.getCount(), binSize=binEnd - binStart;
            for (int mappedIndex=mappedStartIndex; mappedIndex <= mappedEndIndex; mappedIndex++) {
                BinDefinition   mappedBin=def.getBinDefinition(mappedIndex);
                double mappedBinStart=mappedBin.getStart(), mappedBinEnd=mappedBin.getEnd(), mappedBinSize=mappedBinEnd - mappedBinStart;
                /* if original start/end interval completely &quot;envelops&quot; the mapped bins, then
                 * the count(s) are the same. If original interval is "touching" the ends of the mapped
                 * interval the count(s) are proportional to the actual touching. We expect at most two such
                 * situations. For the other cases we expect the count(s) to be proportional to the mapped
                 * interval.
                 */
                double  partialSize;
                if (mappedBinStart <= binStart) {
                    if (mappedBinEnd >= binEnd) {
                        partialSize = binSize;  // original interval completely covers mapped interval
                    } else {
                        partialSize = (mappedBinEnd - binStart);    // could be zero if higher "outer" loop
                    }
                } else {
                    if (mappedBinEnd > binEnd) {
                        partialSize = (binEnd - mappedBinStart);    // could be zero if lower "inner" loop
                    } else {
                        partialSize = mappedBinSize;    // overlap of mapped with original interval
                    }
                }

                MutableDouble   curCount=binCountsMap.get(mappedIndex);
                // Shares stay doubles here and are rounded only by callers.
                double incrValue=binCount * partialSize / binSize;
                if (null == curCount) {
                    curCount = new MutableDouble(incrValue);
                    binCountsMap.put(mappedIndex, curCount);
                } else {
                    curCount.increment(incrValue);
                }
            }
        }

        return binCountsMap;
    }

    /**
     * Counts as doubles keyed by bin number, in ascending order. Throws if a bin number appears
     * twice.
     */
    public Map<Integer,MutableDouble> getBinCountsMap() {
        if (bins.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, MutableDouble>    binCountsMap=new TreeMap<Integer,MutableDouble>();
        for (IndexedBin indexedBin : bins) {
            int binIndex=indexedBin.getBinNumber();
            double binCount=indexedBin.getCount();
            MutableDouble   prevCount=binCountsMap.put(Integer.valueOf(binIndex), new MutableDouble(binCount));
            if (prevCount != null) {
                throw new IllegalStateException("Multiple counts for bin=" + binIndex +
                                                " current=" + binCount +
                                                "/prev=" + prevCount);
            }
        }

        return binCountsMap;
    }

    // Note: definition is used for equality check (in addition to array contents)
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SparseHistogram other = (SparseHistogram) obj;
        return ObjectUtil.typedEquals(getHistogramDefinition(), other.getHistogramDefinition())
                && ListUtil.compareCollections(getBins(), other.getBins());
    }

    @Override
    public int hashCode() {
        // Hash uses only the definition and the number of bins.
        return ObjectUtil.hashCode(getHistogramDefinition()) + ListUtil.size(getBins());
    }

    /*
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        if (histogramDefinition == null) {
            throw new StreamCorruptedException("No current histogram definition");
        }

        // Layout: the version long, then bins count + 1, then each bin as an int number and a long
        // count. A marker entry follows (int max + 1, long marker value), then the definition
        // object.
        out.writeLong(serialVersionUID);
        int numBins=bins.size();
        out.writeInt(numBins + 1); // +1 for the histogram definition hint marker
        int maxNumber=(-1);
        for (IndexedBin bin : bins) {
            int binNumber=bin.getBinNumber();
            out.writeInt(binNumber);
            out.writeLong(bin.getCount());

            if (binNumber > maxNumber) {
                maxNumber = binNumber;
            }
        }

        // The marker's bin number is above every real bin number; with no bins it is 0. This is
        // how readExternal tells it apart as the last and largest entry.
        out.writeInt(maxNumber + 1);    // add one more than the max index as a "hint" for the super-definition
        // write an extra long in order to decide upon histogram definition
        out.writeLong(withHistogramDefinitionUID);
        out.writeObject(histogramDefinition);
    }
    /*
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long version=in.readLong();
        if (version != serialVersionUID) {
            throw new StreamCorruptedException("Mismatched serialVersionUID -"
                                                    + " expected" + serialVersionUID
                                                    + ", actual=" + version);
        }

        int size=in.readInt();
        int maxNumber = (-1);
        // Streams from writeExternal always give a size of at least 1. A size of zero or less
        // leaves bins null until the empty-list substitution below.
        bins = (size > 0) ? (new ArrayList<IndexedBin>(size)) : null;
        boolean readHistogramDefinition = false;

        // Counts size down, so size 0 marks the last entry read.
        for ( size--; size >= 0; size--) {
            IndexedBin  bin=new IndexedBin(in.readInt(), in.readLong());
            int binNumber=bin.getBinNumber();
            if (binNumber > maxNumber) {
                maxNumber = binNumber;
            }

            // Only the last entry can be the marker: it must carry the largest bin number seen and
            // the marker value as its count. Streams without a marker keep every entry as a bin.
            if ((0 == size) && (maxNumber == binNumber) && (bin.getCount() == withHistogramDefinitionUID)) {
                readHistogramDefinition = true;
            } else {
                bins.add(bin);
            }
        }

        bins = (null == bins) ? Collections.<IndexedBin>emptyList() : Collections.unmodifiableList(bins);

        if (readHistogramDefinition) {
            histogramDefinition = (HistogramDefinition) in.readObject();
        } else {    // backwards compatibility - default is gauge histogram definition
            histogramDefinition = InsightGaugeHistogramDefinition.getInstance();
        }
    }

    /**
     * Package-private; unlike the constructor, no null check is made.
     */
    void setHistogramDefinition(HistogramDefinition histDef) {
        histogramDefinition = histDef;
    }

    /**
     * Stores the list as given, without the unmodifiable wrapper the constructor applies.
     */
    void setBins(List<IndexedBin> indexedBins) {
        bins = indexedBins;
    }
}
