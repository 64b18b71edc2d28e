/*
 * Spring-wired factory that serves three metric types, GAUGE, RESPONSE_TIME and BYTES, all through
 * GaugeMetricDataAdapter. createAdapter copies the base address with the cube's GAUGE data-type
 * member swapped in. It then builds the adapter on the shared cube manager.
 */
package com.velrerix.insight.repo.metric.data.gauge;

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
public class GaugeMetricDataAdapterFactory extends AbstractMetricDataAdapterFactory<GaugeMetricDataAdapter> {

    @Autowired
	public GaugeMetricDataAdapterFactory(InsightCCubeManager ccubeMan) {
		super(ccubeMan);
	}

	@Override
	public Set<MetricDataType> getDataTypes() {
		return ListUtil.asSet(MetricDataType.GAUGE, MetricDataType.RESPONSE_TIME, MetricDataType.BYTES);
	}

	@Override
	protected GaugeMetricDataAdapter createAdapter(InsightCCube cube, InsightCAddress baseAddr, ResourceKey rKey, boolean readOnly) {
		// All three metric types are addressed under the GAUGE member, so response-time and byte
		// data are read as gauge histograms.
		InsightCAddress addr = (InsightCAddress) baseAddr.makeSwappedAddress(cube.getDataTypeMember(DataType.GAUGE));
		return new GaugeMetricDataAdapter(getCCubeManager(), rKey, addr, readOnly);
	}
}
