package com.velrerix.insight.repo.metric;

import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.util.boxplot.BoxPlot;
import com.velrerix.insight.util.time.TimeRange;

/**
 * Common view over stored metric data, however it is kept.
 */
public interface MetricData {
    
    /**
     * Get a single value representation for this metric data.  
     * @param timeRange focus on a particular timerange.
     */
    double getValueRepresenting(TimeRange timeRange);
    /**
     * Builds a box plot of the data according to the given definition.
     */
    BoxPlot getBoxPlot(BoxPlotDefinition def);
    /**
     * Selects the factory through MetricDataFactoryLocator.
     */
    MetricDataType getType();
}
