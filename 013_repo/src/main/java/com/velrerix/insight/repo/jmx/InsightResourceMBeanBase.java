package com.velrerix.insight.repo.jmx;

import com.velrerix.insight.jmx.ResourceProperty;

import java.util.List;

/**
 * The common interface of the Insight JMX resource beans, shared by the MBean and MXBean
 * variants.
 */
public interface InsightResourceMBeanBase {
    /**
     * This is the label that appears in the JMX console for the resource.
     * @return The label of the resource.
     */
    String getLabel();

    /**
     * Returns a List of health summaries which correspond to the health of this resource
     * over the default time-interval periods
     * @return List of IntervalHealthSummary
     */
    List<IntervalHealthSummary> getHealth();

    /**
     * Returns a list of IntervalMetricDataSummary objects which correspond to the values of
     * the resource over the default time interval periods
     * @return  A List of IntervalMetricDataSummary objects
     */
    List<IntervalMetricDataSummary> getMetricDataSummaries();

    /**
     * Returns a list of ResourceProperty objects which correspond to the properties of
     * the resource.
     * @return A list of ResourceProperty objects
     */
    List<ResourceProperty>getProperties();
}
