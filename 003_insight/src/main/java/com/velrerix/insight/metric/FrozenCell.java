/*
 * Models one bucket of a frozen granularity layer, which must span exactly one unit of that
 * layer's granularity. Cells come from FrozenGranularityLayer.getCell, which keeps one cell per
 * range. Each cell lazily builds its children by filling its range with aligned ranges of the next
 * finer layer and fetching each through that layer's getCell. Equality uses both the range and the
 * owning layer.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a bucket of a specific granularity which starts and ends on the given gran boundaries
 */
public class FrozenCell {
    private final FrozenGranularityLayer layer;
    private final TimeRange range;
    /**
     * Null until getChildren first runs, then the built list, which may be empty.
     */
    private List<FrozenCell> children;

    FrozenCell(FrozenGranularityLayer granLayer, TimeRange timeRange) {
        layer = granLayer;
        range = timeRange;
        // Only duration is checked here, e.g. a minute layer accepts only 60-second ranges;
        // getCell checks alignment and scope.
        if (timeRange.getDuration() != granLayer.getLayer().getGranularity().getNanos()) {
            throw new IllegalArgumentException("Cell with range [" + timeRange + "] does not exist in layer ["
                    + granLayer + "]");
        }
    }


    public FrozenGranularityLayer getLayer() {
        return layer;
    }

    public boolean canBeContainedByChildren() {
        FrozenGranularityLayer childLayer = layer.getChild();
        if (childLayer == null) {
            return false;
        }
        // True only when a finer layer exists and its current total range can hold this whole
        // cell.
        return childLayer.canFullyContain(range);
    }

    /**
     * @return the children of this cell in increasing time order, or an empty list
     *         if there is no granularity layer which can contain this cell fully
     *         within its scope.
     */
    public List<FrozenCell> getChildren() {
        // Built once and reused, so repeated calls return the same list.
        if (children != null) {
            return children;
        }
        children = makeChildrenCells();
        return children;
    }

    public TimeRange getChildrenRange() {
        FrozenGranularityLayer child = layer.getChild();
        if (child == null) {
            return null;
        }

        // The part of this cell inside the child layer's current scope; null when there is no
        // finer layer.
        return child.getTotalRange().intersect(range);
    }

    private List<FrozenCell> makeChildrenCells() {
        FrozenGranularityLayer childLayer = layer.getChild();
        if (childLayer == null) {
            return Collections.emptyList();
        }
        //the children cells should fit in the total range of this cell
        List<TimeRange> ranges = childLayer.fillRange(range);
        // fillRange returns only whole child-granularity blocks inside both this cell and the
        // child layer's total range. For example, an hour cell whose minute layer spans only its
        // last 30 minutes gets 30 children.
        List<FrozenCell> res = new ArrayList<FrozenCell>(ranges.size());
        for (TimeRange childRange : ranges) {
            // getCell returns the existing cell for a range when there is one, so overlapping
            // lookups share instances.
            res.add(childLayer.getCell(childRange));
        }

        return res;
    }

    public TimeRange getRange() {
        return range;
    }

    public String toString() {
        return String.valueOf(range);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + range.hashCode();
        result = prime * result + layer.hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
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
        FrozenCell other = (FrozenCell) obj;
        return range.equals(other.range) && layer.equals(other.layer);
    }

    public static class AscendingTimeComparator implements Comparator<FrozenCell> {
        public static final AscendingTimeComparator INSTANCE = new AscendingTimeComparator();
        public int compare(FrozenCell o1, FrozenCell o2) {
            // Orders by range end; within one layer, where all cells share a duration, this is
            // time order.
            return TimeRange.EndComparator.INSTANCE.compare(o1.getRange(), o2.getRange());
        }
    }
}
