package com.velrerix.insight.histogram;

/**
 * A bin of a {@link Histogram}: how many values fell between its start and end. Bins sort by
 * their start, then by their end.
 */
public class Bin implements Comparable<Bin> {
    private final long count;
    private final double start;
    private final double end;

    public Bin(long count, double start, double end) {
        this.count = count;
        this.start = start;
        this.end = end;
    }

    public long getCount() {
        return count;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    @Override
    public int compareTo(Bin o) {
        // Double.compare orders NaN after every number and -0.0 before 0.0.
        int res = Double.compare(start, o.start);
        return (res != 0) ? res : Double.compare(end, o.end);
    }

    @Override
    public String toString() {
        // Printed as a half-open range, e.g. a bin from 0 to 10 holding 3 values gives
        // "[0.0,10.0): 3".
        return "[" + start + "," + end + "): " + count;
    }
}
