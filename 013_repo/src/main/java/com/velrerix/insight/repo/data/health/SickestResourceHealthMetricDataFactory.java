/*
 * Spring factory that builds SickestResourceHealthMetricData for a parent resource by wrapping
 * that resource and the injected ResourceManager in a ChildrenFinder. As a result, the candidate
 * set is always the parent's children as ResourceManager reports them when each query runs. Every
 * instance shares the injected MetricDataRepo, and the metric argument is not read.
 * SICKEST_RESOURCE_HEALTH is the single type it declares.
 */
package com.velrerix.insight.repo.data.health;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricDataFactory;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.resource.ResourceManager;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ListUtil;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class SickestResourceHealthMetricDataFactory implements MetricDataFactory<SickestResourceHealthMetricData> {
	private final MetricDataRepo dataRepo;
	private final ResourceManager resourceMan;

	@Autowired
	public SickestResourceHealthMetricDataFactory(MetricDataRepo dataRepo, ResourceManager resourceMan) {
		this.dataRepo = dataRepo;
		this.resourceMan = resourceMan;
	}

	@Override
	public SickestResourceHealthMetricData createMetricData(Resource resource, Metric metric) {
		// Each call gets its own finder, bound to the resource passed in.
		ResourceFinder childrenFinder = new ChildrenFinder(resource, resourceMan);
		return new SickestResourceHealthMetricData(dataRepo, childrenFinder);
	}

	@Override
	public Set<MetricDataType> getDataTypes() {
		return ListUtil.asSet(new MetricDataType[] { MetricDataType.SICKEST_RESOURCE_HEALTH });
	}

	/**
	 * Supplies the candidate resources to SickestResourceHealthMetricData without that class
	 * knowing where they come from.
	 */
	public static interface ResourceFinder {
		public Set<Resource> findResources();
	}

	public static class ChildrenFinder implements ResourceFinder {
		private final Resource resource;
		private final ResourceManager man;
		public ChildrenFinder(Resource resource, ResourceManager man) {
			this.resource = resource;
			this.man = man;
		}

		@Override
		public Set<Resource> findResources() {
			return man.getChildrenOf(resource);
		}
	}
}
