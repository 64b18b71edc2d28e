/*
 * Maps each MetricDataType to the single MetricDataFactory that claims it and hands that factory
 * out on request. The map is built once from the injected factory list.
 */
package com.velrerix.insight.repo.metric;

import com.velrerix.insight.annotation.InsightComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Locates the appropriate {@link MetricDataFactory metric data factory}
 * based on the type of metric data needed.
 */
@InsightComponent
public class MetricDataFactoryLocator {

    /**
     * Filled only in the constructor. After that, each key maps to exactly one factory.
     */
    private Map<MetricDataType, MetricDataFactory> factoryMap;
    
    @Autowired
    public MetricDataFactoryLocator(List<MetricDataFactory> factories) {
        factoryMap = new HashMap<MetricDataType,MetricDataFactory>();
        setFactoryMap(factories);
    }
    
    private void setFactoryMap(List<MetricDataFactory> factories) {
        for (MetricDataFactory f : factories) {
            Set<MetricDataType> types = f.getDataTypes();
            for (MetricDataType type : types) {
                // If two factories claim the same type, for example both listing COUNTER,
                // construction fails rather than letting the later factory silently win.
                if (factoryMap.containsKey(type)) {
                    throw new IllegalStateException("DataType=" + type + " claimed by 2 factories:  " + factoryMap.get(type) + " and " + f);
                }
                factoryMap.put(type, f);
            }
        }
    }
    
    public MetricDataFactory getFactory(MetricDataType type) {
        MetricDataFactory res = factoryMap.get(type);
        // A type that no factory claims throws here, so callers never get null back.
        if (res == null) {
            throw new IllegalStateException("No factory for type=" + type);
        }
        return res;
    }
}
