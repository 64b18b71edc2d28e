/*
 * Finds the populated cube cells that together cover a requested time range for an address. It
 * gets the current time from a frozen roll-up structure and turns the request into a fuzzy range.
 * An expander converts that into concrete time ranges, which are split into segments when more
 * than one cell is wanted. Those ranges are then mapped to time members and looked up in the cube
 * with a context that leaves the time dimension out.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.FrozenRollUpStructure;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCubeQueryContext;
import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeMember;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Returns all cells representing ROLLED UP values that contain the desired range and, if necessary, hands
 * those ranges to the splitter to divide up into segments.
 */
@InsightComponent
public class OptimizingTimeRangeValueFetcher implements TimeRangeValueFetcher {
	private final TimeDimension timeDim;
	private final InsightCCube cube;
	private final CCubeQueryContext	queryContext;
	private final FuzzyTimeRangeExpanderFactory expanderFactory;
	private final TimeRangeSplitterFactory splitterFactory;
	private final FuzzyRangeMaker rangeMaker;

	@Autowired
	public OptimizingTimeRangeValueFetcher(InsightCCube cube, FuzzyTimeRangeExpanderFactory expanderFactory,
										   FuzzyRangeMaker rangeMaker, TimeRangeSplitterFactory splitterFactory) {
		// Uses the one-argument context builder below, so the time dimension is excluded from the
		// query context whenever this constructor is used.
		this(	cube, cube.getTimeDimension(), expanderFactory,
				makeContextThatExcludesTimeDimension(cube.getTimeDimension()), rangeMaker, splitterFactory);
	}

	public OptimizingTimeRangeValueFetcher(InsightCCube cube, TimeDimension timeDim,
										   FuzzyTimeRangeExpanderFactory expanderFactory,
										   CCubeQueryContext context, FuzzyRangeMaker rangeMaker,
										   TimeRangeSplitterFactory splitterFactory) {

		this.cube = cube;
		// The time dimension is always taken from the cube.
		this.timeDim = cube.getTimeDimension();
		this.expanderFactory = expanderFactory;
		this.queryContext = context;
		this.rangeMaker = rangeMaker;
		this.splitterFactory = splitterFactory;
	}

	@Override
    public List<CCell> getCellsContaining(InsightCAddress addr, TimeRange range, int minCells) {
		List<TimeRange> ranges = getRanges(addr, range, minCells);
		return getCellsForRanges(addr, ranges);
	}

    // a new FuzzyTimeRangeExpander is made for each range
	List<TimeRange> getRanges(InsightCAddress addr, TimeRange range, int minCells) {
		FuzzyTimeRangeExpander expander = this.expanderFactory.makeExpander();
		FrozenRollUpStructure struct = expander.getStructure();
		// The time comes from the expander's frozen structure, not from a clock, so the fuzzy
		// range and the split use the same instant as the expansion.
		Time now = struct.getTime();
		FuzzyTimeRange fuzzyRange = makeFuzzyRange(range, now, minCells);
		List<TimeRange> ranges = expander.expand(fuzzyRange);

		// The splitter is only used for segmented requests; a single roll-up request uses the
		// expanded ranges as they are.
		if (minCells > 1) {
			ranges = splitterFactory.makeSplitter(struct, fuzzyRange, minCells).split(ranges);
		}
		return ranges;
	}

	FuzzyTimeRange makeFuzzyRange(TimeRange range, Time now, int minCells) {
	    if (minCells > 1) {
	        return rangeMaker.makeRangeForSegmented(range, now);
        } else {
	        return rangeMaker.makeRangeForSingleRollup(range, now);
        }
    }
	
	List<CCell> getCellsForRanges(InsightCAddress addr, List<TimeRange> ranges) {
		// Each member found for the ranges is combined with the address, and its cell is fetched.
		List<TimeMember> members = timeDim.getMembersByRanges(ranges);
		List<CCell>	res=new ArrayList<CCell>(members.size());
		
		for(TimeMember member : members) {
			InsightCAddressWithTime withTime = addr.withTime(member);
			CCell cell = this.cube.getCell(withTime, this.queryContext);
			// Empty cells are left out, so the result may have fewer cells than members, and fewer
			// than minCells.
			if (!cell.hasValue()) {
				continue;
			}
			
			res.add(cell);
		}
		
		return res;
	}

	CCubeQueryContext getContext() { return queryContext; }

	// exclude the time dimension from consideration - we're doing that independently
	static CCubeQueryContext makeContextThatExcludesTimeDimension(TimeDimension dim) {
		Set<CDimension> excludeDims=Collections.<CDimension>singleton(dim);
		return new CCubeQueryContext(excludeDims);
	}
}
