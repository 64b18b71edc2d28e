package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a GranularityLayer at a single point in time.
 * </P>
 * For example, if a GranularityLayer tracks the Second, Minute and Hour
 * Granularity, and it is examined and the current time is 13:05:29.456, then
 * the Second will be able to hold the range [13:05:29,13:05:30], the Minute
 * will be able to hold the range [13:05, 13:06], and the Hour will be able to
 * hold the range [13:00,14:00]
 */
public class FrozenGranularityLayer {
    private final GranularityLayer layer;
    private final FrozenGranularityLayer child;
    private final Map<TimeRange, FrozenCell> cells = new HashMap<TimeRange, FrozenCell>();
    private final Time time;
    /**
     * Computed lazily from the frozen timestamp and then cached, so it never changes afterwards.
     */
    private TimeRange range;

    public FrozenGranularityLayer(GranularityLayer granLayer, FrozenGranularityLayer granChild, Time timestamp) {
        layer = granLayer;
        child = granChild;
        time = timestamp;
    }

    public TimeRange getTotalRange() {
        if (range == null) {
            range = layer.getTotalRange(time);
        }
        return range;
    }

    public GranularityLayer getLayer() {
        return layer;
    }

    public FrozenGranularityLayer getChild() {
        return child;
    }

    public boolean canFullyContain(TimeRange timeRange) {
        return getTotalRange().containsOrAlignsWith(timeRange);
    }

    /**
     * Helper for splitting a TimeRange into smaller ranges which can all fit in
     * the current layer granularity.
     *
     * @param timeRange
     * @return the list of ranges which dont exceed the GranularityLayer gran
     */
    public List<TimeRange> fillRange(TimeRange timeRange) {
        Granularity gran = layer.getGranularity();
        // Only the part of the request that lies within this layer's current scope can be filled.
        TimeRange fillableRange = timeRange.intersect(getTotalRange());
        if (fillableRange == null) {
            return Collections.emptyList();
        }
        Time rangeStart = fillableRange.getStartTime();
        // The first block starts at the first boundary at or after the range start; a partial
        // leading block is skipped.
        Time blockStart = rangeStart.alignUpToGranularity(gran);
        TimeRange blockRange = TimeRange.between(blockStart, blockStart.plus(gran));
        List<TimeRange> res = null;
        // Only whole blocks are added; the loop stops at the first block that goes past the
        // fillable range, so a partial trailing block is dropped.
        while (fillableRange.containsOrAlignsWith(blockRange)) {
            if (res == null) {
                res = new ArrayList<TimeRange>();
            }
            res.add(blockRange);
            blockRange = blockRange.advance(gran);
        }
        if (res == null) {
            return Collections.emptyList();
        }
        return res;
    }

    public Granularity getGranularity() {
        return layer.getGranularity();
    }

    public FrozenCell getCell(TimeRange timeRange) {
        // Cells are cached per range, so the same range always gives the same FrozenCell.
        FrozenCell res = cells.get(timeRange);
        if (res != null) {
            return res;
        }

        // make sure we have a range which is aligned to our granularity
        Granularity gran = getGranularity();
        Time rangeStart = timeRange.getStartTime();
        // Checked before the cell is built, so a misaligned range fails here with a clearer
        // message than the duration check in FrozenCell.
        if (!rangeStart.alignsOnGranularity(gran)) {
            throw new IllegalArgumentException("Range [" + timeRange
                    + "] does not belong to this granularity [" + gran + "]");
        }
        if (!canFullyContain(timeRange)) {
            throw new IllegalArgumentException("Range [" + timeRange
                    + "] is not currently in scope for granularity [" + gran + "] " + " which has a total range of ["
                    + getTotalRange() + "]");
        }

        res = new FrozenCell(this, timeRange);
        cells.put(timeRange, res);
        return res;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + layer.hashCode();
        result = prime * result + time.hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FrozenGranularityLayer other = (FrozenGranularityLayer) obj;
        // Layers frozen at different times are unequal, so their cells are unequal too.
        return time.equals(other.time) && layer.equals(other.layer);
    }

    @Override
    public String toString() {
        return String.valueOf(getGranularity());
    }

}
