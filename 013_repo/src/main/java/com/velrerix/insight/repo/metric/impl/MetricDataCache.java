/*
 * Wraps repository metric data in caching proxies and remembers one proxy per key in a plain
 * HashMap. Repeated getData calls for a key therefore return the same proxy without going back to
 * the repository. A null from the repository raises a RuntimeException instead of being cached.
 */
package com.velrerix.insight.repo.metric.impl;

import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.util.cache.CachingProxyFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Short-lived caching proxy for Metric data instances.
 */
public class MetricDataCache {

	private MetricDataRepo repo;

	private Map<ResourceMetricKey, MetricData> dataCache;

	public MetricDataCache(MetricDataRepo metricDataRepo) {
		this.repo = metricDataRepo;
		this.dataCache = new HashMap<ResourceMetricKey, MetricData>();
	}

	/**
	 * Package-private hook that swaps the backing map, dropping any proxies held so far.
	 */
	void setDataCache(Map<ResourceMetricKey, MetricData> metricDataCache) {
		dataCache = metricDataCache;
	}
	
	public MetricData getData(ResourceMetricKey key) {
		MetricData data = dataCache.get(key);
		if (data != null) {
			return data;
		}
		data = createOrGetMetricData(key);
		MetricData proxy = getCachingProxy(data);
		dataCache.put(key, proxy);
		return proxy;
	}
	
	private MetricData createOrGetMetricData(ResourceMetricKey key) {
		MetricData res = repo.createOrGetMetricData(key);
		if (res == null) {
			throw new RuntimeException("Got no MetricData for key[" + key + "]");
		}
		return res;
	}

	private MetricData getCachingProxy(MetricData delegate) {
		// Creates a new factory on each cache miss; each proxy wraps exactly one delegate.
		CachingProxyFactory<MetricData> factory = new CachingProxyFactory<MetricData>();
		return factory.createProxy(delegate);
	}
}
