package com.velrerix.insight.repo.metric;

import com.velrerix.insight.resource.Resource;

import java.util.Set;

/**
 * If a class implements this interface, it is capable of creating
 * one or more MetricData subclasses given a Resource and Metric
 *
 * A factory should be an @Component so that is registers itself
 * with @see MetricDataFactoryLocator
 */
public interface MetricDataFactory<T extends MetricData> {

    /**
     * Builds metric data for one resource and metric. Each factory must claim a set of types
     * disjoint from every other factory's.
     */
    T createMetricData(Resource resource, Metric metric);

    /**
     * @return the set of MetricDataType's that this factory is responsible for
     */
    Set<MetricDataType> getDataTypes();
}
