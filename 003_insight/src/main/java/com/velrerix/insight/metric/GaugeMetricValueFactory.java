/*
 * Creates gauge values bound to a time range: empty, mutable or aggregated ones. Aggregation is
 * handed to GaugeMetricValueAggregator.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.util.time.TimeRange;

import java.util.Collection;

public class GaugeMetricValueFactory extends AbstractMetricValueFactory<GaugeMetricValue> {
    
    /**
     * Shared instance; the factory holds no state of its own.
     */
    public static final GaugeMetricValueFactory INSTANCE = new GaugeMetricValueFactory();
    
    public GaugeMetricValue createEmptyValue(TimeRange range) {
        return new GaugeMetricValue(range);
    }
    
    public GaugeMetricValue aggregateValues(TimeRange range, Collection<GaugeMetricValue> values) {
        // A fresh aggregator is built per call; it has no fields, so nothing carries over between
        // calls.
        GaugeMetricValueAggregator valueAgg = new GaugeMetricValueAggregator();
        return valueAgg.fromValues(range, values);
        
    }
    
    public MutableGaugeMetricValue createMutableValue(TimeRange range) {
        return new MutableGaugeMetricValue(range);
    }
    

}
