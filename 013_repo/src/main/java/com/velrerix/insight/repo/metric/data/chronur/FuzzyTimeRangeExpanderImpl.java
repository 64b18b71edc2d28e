/*
 * Turns a fuzzy time range into the ranges of the rollup cells that cover it, working from a
 * frozen rollup structure. It starts from the largest layer's cells that span the out range and
 * walks down the cell tree one layer per pass. Cells that do not overlap the in range are dropped.
 * Cells contained in or aligned with the out range are kept whole. Every other cell is replaced by
 * its children. The kept cells are then sorted by ascending time.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.metric.FrozenCell;
import com.velrerix.insight.metric.FrozenGranularityLayer;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FuzzyTimeRangeExpanderImpl implements FuzzyTimeRangeExpander {
	private final FrozenRollUpStructure struct;
	
	public FuzzyTimeRangeExpanderImpl(FrozenRollUpStructure struct) {
		this.struct = struct;
	}
	
	public FrozenRollUpStructure getStructure() {
		return struct;
	}

	public List<TimeRange> expand(FuzzyTimeRange range) {
		List<FrozenCell> cells = getCellsOverlapping(range);
		List<TimeRange> res = new ArrayList<TimeRange>(cells.size());
		for (FrozenCell cell : cells) {
			res.add(cell.getRange());
		}
		return res;
	}

	List<FrozenCell> getCellsOverlapping(FuzzyTimeRange range) {
		final TimeRange outRange = range.getOut();
		final TimeRange inRange = range.getIn();
		
		List<TimeRange> roots = getEncompassingRanges(outRange);
		// If the largest layer yields no cells for the widened range, there is nothing to split
		// and an empty list comes back.
		if (roots.isEmpty()) {
			return Collections.emptyList();
		}
		// Every root comes from the same layer, so the first root's duration identifies the layer
		// for all of them.
		Granularity largestGran = roots.get(0).getDurationAsGranularity();
		FrozenGranularityLayer largestLayer = struct.getFrozenLayer(largestGran);
		List<FrozenCell> toProcess = new LinkedList<FrozenCell>();
		for (TimeRange root : roots) {
			toProcess.add(largestLayer.getCell(root));
		}
		List<FrozenCell> removeFromProcess = new ArrayList<FrozenCell>();
		List<FrozenCell> addToProcess = new ArrayList<FrozenCell>();
		List<FrozenCell> result = new ArrayList<FrozenCell>();
		// Each pass handles one layer. Removals and additions are gathered in side lists because
		// toProcess cannot be modified while it is being iterated. A cell with no children that is
		// still not contained simply drops out, so the loop ends once no cell needs splitting.
		while (!toProcess.isEmpty()) {
			for (FrozenCell cell : toProcess) {
				removeFromProcess.add(cell);
				TimeRange cellRange = cell.getRange();
				
				if (!inRange.overlaps(cellRange)) {
					continue;
				}
				if (outRange.containsOrAlignsWith(cellRange)) {
					result.add(cell);
				} else {
					addToProcess.addAll(cell.getChildren());
				}
			}
			toProcess.removeAll(removeFromProcess);
			toProcess.addAll(addToProcess);
			removeFromProcess.clear();
			addToProcess.clear();
		}
		// Cells from different layers are found in different passes, so they are sorted here into
		// ascending time order.
		Collections.sort(result, FrozenCell.AscendingTimeComparator.INSTANCE);
		return result;
	}
	
	/**
	 * The last frozen layer is treated as the largest. The range is widened to that granularity's
	 * boundaries so the layer's fillRange can cover it with whole cells.
	 */
	List<TimeRange> getEncompassingRanges(TimeRange range) {
		List<FrozenGranularityLayer> layers = struct.getFrozenLayers();
		FrozenGranularityLayer largest = layers.get(layers.size() - 1);
		TimeRange fillRange = range.augmentToOverlapWith(largest.getGranularity());
		return largest.fillRange(fillRange);
	}
}
