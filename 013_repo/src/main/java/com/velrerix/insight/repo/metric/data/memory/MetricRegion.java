package com.velrerix.insight.repo.metric.data.memory;

import com.velrerix.insight.repo.metric.data.chronur.DataType;
import com.velrerix.insight.repo.metric.data.page.PageIndex;

import java.util.List;

/**
 * Region of metric data.
 */
public interface MetricRegion extends RegionAccessor<MetricRegionKey,MetricPage> {

    /** Remove of page keys from the region.
     * @param keysToRemove The collection of metric page keys that should be removed
     */
    void removeAll(List<MetricRegionKey> keysToRemove);

    /** @return An instance of the right class of metric page for a given page index. */
    MetricPage<?> newPageInstance(DataType shortDataType, PageIndex rawPageIndex);
}
