/*
 * Keeps metric data and named tags in memory, keyed by resource-metric key. Data is created on
 * first request: the metric is looked up, a factory is chosen by metric type, the resource is
 * found or created, and the factory builds the data. Tags live in a per-key map from name to tag.
 * removeStoredData empties both stores.
 */
package com.velrerix.insight.repo.metric.impl;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.exception.InsightRuntimeException;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.MetricDataTag;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataFactory;
import com.velrerix.insight.repo.metric.MetricDataFactoryLocator;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricRepo;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.Resource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class MemoryMetricDataRepo implements MetricDataRepo {
	
	/**
	 * A concurrent map, so createOrGetMetricData can use putIfAbsent without a lock.
	 */
	private final ConcurrentHashMap<ResourceMetricKey, MetricData> data = new ConcurrentHashMap<ResourceMetricKey, MetricData>();

	/**
	 * The outer map is a plain HashMap, guarded by synchronizing on it; each inner map is
	 * concurrent and is used outside that lock.
	 */
	private final Map<ResourceMetricKey, Map<String, MetricDataTag>> dataTags =
		new HashMap<ResourceMetricKey, Map<String, MetricDataTag>>();

	private final MetricRepo metricRepo;

	private final ResourceRepo resourceRepo;

	@Autowired
	private MetricDataFactoryLocator dataFactoryLocator = null;
	
	@Autowired
	public MemoryMetricDataRepo(MetricRepo repoMetric, ResourceRepo repoResource) {
		this.metricRepo = repoMetric;
		this.resourceRepo = repoResource;
		// Spring fills the @Autowired field after the constructor returns, which replaces this
		// null; outside Spring, the setter must be called before any data is created.
		dataFactoryLocator = null;
	}
	
	public void setMetricDataFactoryLocator(MetricDataFactoryLocator metricDataFactoryLocator) {
		this.dataFactoryLocator = metricDataFactoryLocator;
	}
	
	/*
	 * @see com.velrerix.insight.repo.metric.MetricDataReadRepo#findMetricData(com.velrerix.insight.metric.ResourceMetricKey)
	 */
	@Override
	public MetricData findMetricData(ResourceMetricKey key) {
		return data.get(key);
	}

	/*
	 * @see com.velrerix.insight.repo.metric.MetricDataRepo#createOrGetMetricData(com.velrerix.insight.metric.ResourceMetricKey)
	 */
	@Override
	public MetricData createOrGetMetricData(ResourceMetricKey key) {
		MetricData res = data.get(key);
		if (res == null) {
			// Two threads can both miss and build data; putIfAbsent keeps the first stored
			// instance, both callers return it, and the other instance is dropped.
			res = createMetricData(key);
			MetricData previous = data.putIfAbsent(key, res);
			if (previous != null) res = previous;
		}
		return res;
	}
	
	MetricData createMetricData(ResourceMetricKey key) {
		Metric metric = metricRepo.getMetric(key.getMetricKey());
		// The InsightRuntimeException below fires when no factory is registered for the type; the
		// resource is looked up only after that check.
		MetricDataFactory<?> factory = dataFactoryLocator.getFactory(metric.getType());
		if (factory == null) {
			throw new InsightRuntimeException("Factory not found for metric type [" + metric.getType() + "]");
		}
		Resource r = resourceRepo.findOrCreateResource(key.getResourceKey());
		MetricData res = factory.createMetricData(r, metric);
		return res;
	}

	@Override
	public MetricDataTag setTag(ResourceMetricKey key, String name, String value) {
		//todo if this map keeps growing forever, this won't scale.  Probably should be backed by some
		//persistent, scalable data-store
		MetricDataTag tag = new MetricDataTag(key, name, value);
		Map<String, MetricDataTag> tagsByName;
		synchronized (dataTags) {
			tagsByName = dataTags.get(key);
			if (tagsByName == null) {
				tagsByName = new ConcurrentHashMap<String, MetricDataTag>();
				dataTags.put(key, tagsByName);
			}
		}
		// A tag with the same name replaces the earlier tag for that key.
		tagsByName.put(name, tag);
		return tag;
	}

	@Override
	public MetricDataTag getTag(ResourceMetricKey key, String name) {
		Map<String, MetricDataTag> tagsByName;
		synchronized (dataTags) {
			tagsByName = dataTags.get(key);
			if (tagsByName == null) {
				// Returns null both when the key has no tags and, below, when the name is unknown.
				return null;
			}
		}
		return tagsByName.get(name);
	}
	
	/*
	 * @see com.velrerix.insight.repo.metric.MetricDataRepo#removeStoredData()
	 */
	@Override
	public void removeStoredData() {
		removeData();
		removeDataTags();
	}

	void removeData() {
		synchronized (data) {
			data.clear();
		}
	}

	void removeDataTags() {
		synchronized (dataTags) {
			dataTags.clear();
		}
	}
}
