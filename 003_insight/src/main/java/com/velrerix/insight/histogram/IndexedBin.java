/*
 * Pairs a bin number of a histogram definition with its count. Sorting orders by bin number only,
 * while equality and hash use both fields.
 */
package com.velrerix.insight.histogram;

import com.velrerix.insight.util.MathUtil;

import java.io.Serializable;

public class IndexedBin implements Comparable<IndexedBin>, Serializable {
    private static final long serialVersionUID = 138440468298913634L;
    private int binNumber;
    private long count;

    /**
     * The no-arg constructor and package-private setters let code in this package fill an instance
     * after creating it.
     */
    IndexedBin() {
        super();
    }

    public IndexedBin(int binIndex, long countValue) {
        binNumber = binIndex;
        count = countValue;
    }
    /**
     * @return The bin index in the definition that corresponds to this bin
     */
    public int getBinNumber() {
        return binNumber;
    }

    public long getCount() {
        return count;
    }

    void setBinNumber(int binIndex) {
        binNumber = binIndex;
    }

    void setCount(long countValue) {
        count = countValue;
    }

    @Override
    public String toString() {
        return "bin(" + binNumber + ") = " + count;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getBinNumber();
        result = prime * result + MathUtil.hashValue(getCount());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexedBin other = (IndexedBin) obj;
        if (getBinNumber() != other.getBinNumber())
            return false;
        if (getCount() != other.getCount())
            return false;
        return true;
    }
    /*
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(IndexedBin o) {
        // Negative when this bin number is lower, e.g. bin 3 against bin 5 gives -2.
        return getBinNumber() - o.getBinNumber();
    }
}
