/*
 * Spring-wired factory for counter adapters, declared to serve only the COUNTER metric type.
 * createAdapter copies the base address with the cube's COUNTER data-type member swapped in. It
 * then builds a CounterMetricDataAdapter on the shared cube manager for that resource.
 */
package com.velrerix.insight.repo.metric.data.counter;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.repo.metric.MetricDataType;
import com.velrerix.insight.repo.metric.data.chronur.AbstractMetricDataAdapterFactory;
import com.velrerix.insight.repo.metric.data.chronur.DataType;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCube;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeManager;
import com.velrerix.insight.util.ListUtil;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class CounterMetricDataAdapterFactory extends AbstractMetricDataAdapterFactory<CounterMetricDataAdapter> {

    @Autowired
	public CounterMetricDataAdapterFactory(InsightCCubeManager ccubeMan) {
		super(ccubeMan);
	}

	@Override
	public Set<MetricDataType> getDataTypes() {
		return ListUtil.asSet(MetricDataType.COUNTER);
	}

	@Override
	protected CounterMetricDataAdapter createAdapter(InsightCCube cube, InsightCAddress baseAddr, ResourceKey rKey, boolean readOnly) {
		// Only the data-type member differs from baseAddr. The cast is there because
		// makeSwappedAddress's declared result is a wider type.
		InsightCAddress addr = (InsightCAddress) baseAddr.makeSwappedAddress(cube.getDataTypeMember(DataType.COUNTER));
		return new CounterMetricDataAdapter(getCCubeManager(), rKey, addr, readOnly);
	}
}
