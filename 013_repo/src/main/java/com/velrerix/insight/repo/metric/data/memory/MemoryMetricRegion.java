/*
 * Map-backed MetricRegion that removes pages in bulk and creates empty counter or gauge pages
 * sized and positioned from a page index.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.metric.data.chronur.DataType;
import com.velrerix.insight.repo.metric.data.page.PageIndex;
import com.velrerix.insight.repo.util.stats.MapStatsContainer;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;

import java.util.List;
import java.util.Map;

public class MemoryMetricRegion extends MemoryRegionAccessor<MetricRegionKey, MetricPage> implements MetricRegion {

	public MemoryMetricRegion(Map<MetricRegionKey, MetricPage> region, MapStatsContainer stats) {
		super(region, stats);
	}

	@Override
	public void removeAll(List<MetricRegionKey> pageKeys) {
		// Removes the keys one at a time through the inherited remove.
		for (MetricRegionKey pageKey : pageKeys) {
			remove(pageKey);
		}
	}

	@Override
	public MetricPage<?> newPageInstance(DataType type, PageIndex pageIndex) {
		Granularity entryGran = pageIndex.getEntryGranularity();
		int nElems = pageIndex.getEntriesPerPage();
		// The page start is the page width multiplied by the offset; with 1 hour pages, offset 3
		// gives a start of 3 hours.
		Time pageStart = pageIndex.getPageWidth().times((int) pageIndex.getOffset());
		if (type.equals(DataType.COUNTER)) {
			return new CounterMetricPage(entryGran, pageStart, nElems);
		} else if (type.equals(DataType.GAUGE)) {
			return new GaugeMetricPage(entryGran, pageStart, nElems);
		}

		// Data types other than COUNTER and GAUGE reach this throw.
		throw new IllegalStateException("Unhandled type: " + type);
	}

}
