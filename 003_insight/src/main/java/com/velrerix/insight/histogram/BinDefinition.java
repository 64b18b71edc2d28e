package com.velrerix.insight.histogram;

/**
 * The range of values that one bin of a {@link HistogramDefinition} covers.
 */
public class BinDefinition {
    private final double start;
    private final double end;

    /**
     * The bounds are kept as given; start is not checked against end.
     */
    public BinDefinition(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
