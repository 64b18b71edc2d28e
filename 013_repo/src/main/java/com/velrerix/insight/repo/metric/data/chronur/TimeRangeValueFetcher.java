/*
 * Declares one lookup returning cells for an address, time range and minimum cell count.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.util.time.TimeRange;

import java.util.List;

public interface TimeRangeValueFetcher {

	List<CCell> getCellsContaining(InsightCAddress addr,
			TimeRange range, int minCells);

}
