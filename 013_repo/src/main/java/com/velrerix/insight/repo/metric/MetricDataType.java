/*
 * Lists the kinds of metric data, each with a lookup name, display units and, for gauge and
 * counter kinds, the calculator that combines values. A static map built once from all constants
 * turns a name string back into its constant.
 */
package com.velrerix.insight.repo.metric;

import com.velrerix.insight.metric.MetricCalculator;
import com.velrerix.insight.metric.calculator.AverageGaugeMetricCalculator;
import com.velrerix.insight.metric.calculator.SumCounterMetricCalculator;

import java.util.HashMap;
import java.util.Map;

/**
 * Metrics may store different data in the collector with
 * different meanings, units, etc.  The DataType 
 * enum handles this.
 */
public enum MetricDataType {

    // general types
    
    NAPDEX_HEALTH("napdex", MetricUnits.HEALTH, null),
    SICKEST_RESOURCE_HEALTH("sickestChild", MetricUnits.HEALTH, null),
    SIMPLE("simple", MetricUnits.HEALTH, null),
    
    // gauge types
    
    GAUGE("gauge", MetricUnits.NONE, (MetricCalculator) AverageGaugeMetricCalculator.INSTANCE),
    RESPONSE_TIME("response_time", MetricUnits.MILLIS, (MetricCalculator) AverageGaugeMetricCalculator.INSTANCE),
    COUNTER("counter", MetricUnits.NONE, (MetricCalculator) SumCounterMetricCalculator.INSTANCE),
    BYTES("bytes", MetricUnits.BYTES, (MetricCalculator) AverageGaugeMetricCalculator.INSTANCE),
    ;
    private final String name;
    private final MetricUnits units;
    private final MetricCalculator calc; // null for the health types
    
    /**
     * Filled by the static block below, which runs after every constant has been constructed, so
     * the constructor cannot use this map.
     */
    private static final Map<String, MetricDataType> typeMap = new HashMap<String,MetricDataType>();
    static {
        for (MetricDataType t : values()) {
            // put returns the previous mapping, so a non-null result means two constants share a
            // name, and class initialization fails.
            if (typeMap.put(t.getName(), t) != null) {
                throw new IllegalArgumentException("Name [" + t.getName() + "] duplicated in type map");
            }
        }
    }
    
    private MetricDataType(String name, MetricUnits units, MetricCalculator calc) {
        this.name = name;
        this.units = units;
        this.calc = calc;
    }
    
    public String getName() {
        return name;
    }
    
    public MetricUnits getUnits() {
        return units;
    }
    
    public MetricCalculator getCalculator() {
        return calc;
    }
    
    public static MetricDataType get(String name) {
        // Lookup is an exact, case-sensitive string match: get("gauge") returns GAUGE, while
        // get("Gauge") or get(null) finds nothing and throws.
        MetricDataType res = typeMap.get(name);
        if (res == null) {
            throw new IllegalArgumentException("Unknown type: [" + name + "]");
        }
        return res;
    }
}
