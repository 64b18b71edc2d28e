package com.velrerix.insight.histogram;

import com.velrerix.insight.util.ObjectUtil;

import java.io.Serializable;

/**
 * Maps values to zero-based bin numbers and bin numbers back to ranges. Equality and hash depend
 * only on the concrete class, so all instances of one subclass are interchangeable.
 */
public abstract class HistogramDefinition implements Serializable {
    private static final long serialVersionUID = -6929128123553278401L;

    protected HistogramDefinition() {
        super();
    }

    /**
     * @param binNum
     * @return The end range of the bin - i.e., bins are zero-based and
     * therefore start value is implicitly the end of (binNum - 1)
     * @see #getBinDefinition(int)
     */
    public abstract double getBinEnd(int binNum);

    /**
     * @param value
     * @return The bin number into which the value is considered to be
     * falling within range. The result may be outside of the actual
     * bin definitions range (e.g., negative bins for negative values).
     */
    public abstract int getBinForValue(double value);

    /**
     * @param binNum The desired required bin
     * @return {@link BinDefinition} reflecting the requested bin
     * @throws IllegalArgumentException if bin value is weird (e.g., negative)
     */
    public BinDefinition getBinDefinition(int binNum) {
        if (binNum < 0)
            throw new IllegalArgumentException("BinNum cannot be < 0");
        // Bin 0 always starts at zero, and bin n starts where bin n-1 ends. For example, monotonic
        // bin 2 spans 2 to 3.
        double start = 0;
        if (binNum != 0)
            start = getBinEnd(binNum - 1);
        double end = getBinEnd(binNum);
        return new BinDefinition(start, end);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getClass());
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;
        return true;    // all instances are equal in this context
    }
}
