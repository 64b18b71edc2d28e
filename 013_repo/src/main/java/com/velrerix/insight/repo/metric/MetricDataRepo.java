package com.velrerix.insight.repo.metric;

import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.MetricDataTag;
import com.velrerix.insight.repo.application.PurgeableRepo;

/**
 * The metric repository implement this interface
 */

public interface MetricDataRepo extends PurgeableRepo {


    /**
     * If the given resource has metric data for the given granularity, time interval and value type,
     * return it.  If not return null.
     * 
     * @param key - a resourceMetricKey that specifies metric, resource and type of data requested (if applicable)
     * @return the metric data.  Null if not found.
     * 
     */
    MetricData findMetricData(ResourceMetricKey key);
  

    /**
     * if the given resource has a metric with the given key stored, return it.  if not create
     * and return the new metric.
     * @param key -- the key used to store this metric data.  Contains information about metric, resource, etc.
     * @return a non-null metric meeting the description.
     */
    MetricData createOrGetMetricData(ResourceMetricKey key);

    
    /**
     * Attach a tag to this metric.  If tag was already set on this metric it will be over-written.
     * @param key -- key to store this metric by
     * @param name -- name for the tag
     * @param value -- value for the tag
     * @return the stored key and -- could be a new key if the old one was over-written.
     */
    MetricDataTag setTag(ResourceMetricKey key, String name, String value);
    
    /**
     * return the tag stored under tagName on the metric stored under key.  return null if either cannot be found.
     * @param key
     * @param tagName
     * @return a metric data tag
     */
    MetricDataTag getTag(ResourceMetricKey key, String tagName);
    
    /**
     * Redeclared from PurgeableRepo without change.
     */
    @Override
    public void removeStoredData();
}
