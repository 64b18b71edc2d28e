/*
 * Metric dimension under the fixed key "metric"; it keeps no members and builds a new one per
 * lookup, carrying the calculator of the metric the provider returns for the key's metric key.
 */
package com.velrerix.insight.repo.metric.data.chronur.dim;

import com.velrerix.insight.repo.chronur.ccube.CDimension;
import com.velrerix.insight.repo.chronur.ccube.CDimensionKey;
import com.velrerix.insight.repo.chronur.ccube.CMember;
import com.velrerix.insight.repo.chronur.ccube.CMemberKey;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricProvider;

public class MetricDimension implements CDimension {

	private CDimensionKey key = new CDimensionKey("metric");
	private MetricProvider metricProvider;

	public MetricDimension(MetricProvider metricProvider) {
		this.metricProvider = metricProvider;
	}

	@Override
	public CDimensionKey getKey() {
		return key;
	}

	@Override
	public CMember getMemberByKey(CMemberKey key) {
		// Keys of other types make this cast throw; a null metric from the provider makes the next
		// line throw NullPointerException.
		MetricMemberKey memKey = (MetricMemberKey)key;
		Metric metric = metricProvider.getMetric(memKey.getMetricKey());
		return new MetricMember(memKey, this, metric.getCalculator());
	}

}
