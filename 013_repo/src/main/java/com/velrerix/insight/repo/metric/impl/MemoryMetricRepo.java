/*
 * Hands out one Metric per key, creating and caching it on first request.
 */
package com.velrerix.insight.repo.metric.impl;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricRepo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@InsightComponent
public class MemoryMetricRepo implements MetricRepo {
	
	private Map<MetricKey, Metric> metricCache = new ConcurrentHashMap<MetricKey, Metric>();
	
	public MemoryMetricRepo() {
	}

	/*
	 * @see com.velrerix.insight.repo.metric.MetricRepo#getMetric(com.velrerix.insight.metric.MetricKey)
	 */
	@Override
	public Metric getMetric(MetricKey key) {
		Metric res = metricCache.get(key);
		if (res != null) {
			return res;
		}
		res = new Metric(key);
		metricCache.put(key, res);
		return res;
	}

	Metric getCached(MetricKey key) {
		// Returns null for a key never passed to getMetric, and creates nothing.
		return metricCache.get(key);
	}
}
