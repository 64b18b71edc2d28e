/*
 * Spring-managed factory that builds a NapdexHealthMetricData for a resource and passes the
 * injected MetricDataRepo and MetricRepo to every instance it makes. Only the resource's key
 * shapes the result, and the metric argument is not read. getDataTypes declares NAPDEX_HEALTH as
 * the single type it serves.
 */
package com.velrerix.insight.repo.data.health;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricDataFactory;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.metric.MetricRepo;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ListUtil;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class NapdexHealthMetricDataFactory implements MetricDataFactory<NapdexHealthMetricData> {
	private final MetricDataRepo dataRepo;
	private final MetricRepo metricRepo;

	@Autowired
	public NapdexHealthMetricDataFactory(MetricDataRepo dataRepo, MetricRepo metricRepo) {
		this.dataRepo = dataRepo;
		this.metricRepo = metricRepo;
	}

	@Override
	public NapdexHealthMetricData createMetricData(Resource resource, Metric metric) {
		return new NapdexHealthMetricData(dataRepo, metricRepo, resource.getKey());
	}


	@Override
	public Set<MetricDataType> getDataTypes() {
		// The set holds exactly one type, so this factory answers only for NAPDEX_HEALTH.
		return ListUtil.asSet(new MetricDataType[] { MetricDataType.NAPDEX_HEALTH });
	}
}
