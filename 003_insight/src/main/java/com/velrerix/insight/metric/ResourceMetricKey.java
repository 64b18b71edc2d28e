/*
 * Pairs a resource key with a metric key as one serializable composite key whose equality, hash
 * and text form combine both parts.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.Serializable;

import org.springframework.util.Assert;

public class ResourceMetricKey implements Serializable {
	private static final long serialVersionUID = -3518434700149126141L;

	private ResourceKey resource;
	private MetricKey metric;

	/**
	 * Spring's Assert throws IllegalArgumentException, with the class's simple name as message, if
	 * either part is null. For keys built here neither field is ever null, which hashCode and
	 * equals rely on since they dereference both.
	 */
	public static ResourceMetricKey valueOf(ResourceKey resource, MetricKey metric) {
		Assert.notNull(resource, ResourceKey.class.getSimpleName());
		Assert.notNull(metric, MetricKey.class.getSimpleName());
		return new ResourceMetricKey(resource, metric);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private ResourceMetricKey() {
	}

	private ResourceMetricKey(ResourceKey resource, MetricKey metric) {
		this.resource = resource;
		this.metric = metric;
	}

	public ResourceKey getResourceKey() {
		return resource;
	}

	public MetricKey getMetricKey() {
		return metric;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private void setResource(ResourceKey resource) {
		this.resource = resource;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private void setMetric(MetricKey metric) {
		this.metric = metric;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + metric.hashCode();
		result = prime * result + resource.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ResourceMetricKey other = (ResourceMetricKey) obj;
		return other.resource.equals(resource) && other.metric.equals(metric);
	}

	@Override
	public String toString() {
		// Joins the parts with a colon, so a metric key such as cpu:type=gauge appears after the
		// resource text.
		return resource + ":" + metric;
	}
}
