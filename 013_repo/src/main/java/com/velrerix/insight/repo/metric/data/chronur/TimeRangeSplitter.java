/*
 * Breaks a contiguous run of time ranges into the finest cells that a frozen roll-up structure
 * allows, without going below a minimum granularity. split maps each input range to the cell of
 * the layer matching its duration. It then repeatedly asks splitRange for each pending cell's
 * children. A cell that splits is replaced by its children, and a cell that cannot split moves to
 * the finished list. When nothing is pending, the finished cells' ranges are returned, ordered by
 * TimeRange.EndComparator.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.FrozenCell;
import com.velrerix.insight.metric.FrozenGranularityLayer;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements an algorithm to split a given time range into the "choppest" set of time
 * ranges.
 */
public class TimeRangeSplitter {
    private final FrozenRollUpStructure struct;
    /**
     * Lower bound on split depth: a cell is never replaced by children whose granularity is
     * smaller than this.
     */
    private final Granularity minGran;
    
    public TimeRangeSplitter(FrozenRollUpStructure struct, Granularity minGran) {
        this.struct = struct;
        this.minGran = minGran;
    }
    
    public List<TimeRange> split(List<TimeRange> ranges) {
        if (!TimeRange.rangesAreContiguous(ranges)) {
            throw new IllegalArgumentException("Ranges not contiguous!");
        }
        
        // A set, so input ranges that map to the same cell are processed only once.
        Set<FrozenCell> toProcess = new HashSet<FrozenCell>();
        for (TimeRange range: ranges) {
            // The range's duration picks the layer, so a one-hour range is looked up in the layer
            // whose granularity equals one hour, and that layer's cell for the range becomes the
            // starting point.
            Granularity gran = range.getDurationAsGranularity();
            FrozenGranularityLayer layer = struct.getFrozenLayer(gran);
            toProcess.add(layer.getCell(range));
        }
        
        List<FrozenCell> done = new ArrayList<FrozenCell>();        
        // Changes are collected in these lists during each pass and applied only after it, because
        // a HashSet cannot be modified while it is being iterated.
        List<FrozenCell> addToDone = new LinkedList<FrozenCell>();
        List<FrozenCell> addToProcess = new LinkedList<FrozenCell>();        
        List<FrozenCell> removeFromProcess = new LinkedList<FrozenCell>();
        while (!toProcess.isEmpty()) {
            addToDone.clear();
            addToProcess.clear();
            removeFromProcess.clear();
            
            for (FrozenCell cell: toProcess) {
                List<FrozenCell> children = splitRange(cell);
                if (children.isEmpty()) {
                    addToDone.add(cell);
                } else {
                    addToProcess.addAll(children);
                    removeFromProcess.add(cell);
                }
            }
            
            done.addAll(addToDone);
            // Finished cells leave the pending set, which is what lets the loop end once every
            // branch has reached a cell that cannot split or the minGran floor.
            toProcess.removeAll(addToDone);
            
            // cells that were split are replaced by their children
            toProcess.removeAll(removeFromProcess);
            
            toProcess.addAll(addToProcess);
        }
        
        List<TimeRange> result = new ArrayList<TimeRange>(done.size());
        for (FrozenCell cell: done) {
            result.add(cell.getRange());
        }
        
        Collections.sort(result, TimeRange.EndComparator.INSTANCE);
        return result;
    }
    
    /**
     * Splits the given time range. If it cannot be 
     * split any further, returns an empty list.
     * 
     * @param cell not null
     * @return not null
     */
    List<FrozenCell> splitRange(FrozenCell cell) {
        if (!cell.canBeContainedByChildren()) {
            return Collections.emptyList();
        }
        
        Granularity childGran = cell.getLayer().getChild().getGranularity();
        // A cell whose child layer is finer than minGran stays whole even when it has children, so
        // the output never goes below minGran.
        if (childGran.isSmallerThan(minGran)) {
            return Collections.emptyList();
        }
        
        return cell.getChildren();
    }
}
