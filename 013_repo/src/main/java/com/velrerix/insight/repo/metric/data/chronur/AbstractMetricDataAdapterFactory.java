/*
 * Builds metric data adapters by mapping a resource onto a base address in the Insight cube.
 * createMetricData chooses one cube member per dimension. When the resource exposes an
 * application, server, end point or external resource name through the matching aware interface,
 * it uses that specific member; otherwise it uses the dimension's all member. These members,
 * together with the metric's member and a GAUGE data type member, form a base address without
 * time. Subclasses turn that address into the concrete MetricData in createAdapter.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.repo.metric.Metric;
import com.velrerix.insight.repo.metric.MetricData;
import com.velrerix.insight.repo.metric.MetricDataFactory;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.resource.ApplicationAwareResource;
import com.velrerix.insight.resource.EndPointAwareResource;
import com.velrerix.insight.resource.ExternalResourceAwareResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerAwareResource;

public abstract class AbstractMetricDataAdapterFactory<T extends MetricData>
		implements MetricDataFactory<T> {
	private final InsightCCubeManager ccubeMan;
	
	public AbstractMetricDataAdapterFactory(InsightCCubeManager ccubeManager) {
		this.ccubeMan = ccubeManager;
	}
	
	public InsightCCubeManager getCCubeManager() {
		return ccubeMan;
	}

	/*
	 * @see com.velrerix.insight.repo.metric.MetricDataFactory#createMetricData(com.velrerix.insight.resource.Resource, com.velrerix.insight.repo.metric.Metric)
	 */
	@Override
	public T createMetricData(Resource resource, Metric metric) {
		// The cube is fetched from the manager on every call rather than cached, so each call uses
		// whatever cube the manager returns at that moment.
		final InsightCCube cube = ccubeMan.getCube();
		// this is just a place-holder data type
		final DataTypeMember placeHolderDataType = cube.getDataTypeMember(DataType.GAUGE);
		final AppMember appMember;
		// For example, a resource that is application-aware and server-aware but neither of the
		// other two maps to its own application and server members and to the all-end-points and
		// all-external-resources members.
		if (resource instanceof ApplicationAwareResource) {
			ApplicationName appName = ((ApplicationAwareResource) resource).getApplicationName();
			appMember = cube.getApplicationMember(appName);
		} else {
			appMember = cube.getAllApplicationsMember();
		}
		
		final ServerMember serverMember;
		if (resource instanceof ServerAwareResource) {
			final ServerName serverName = ((ServerAwareResource) resource).getServer();
			serverMember = cube.getServerMember(serverName);
		} else {
			serverMember = cube.getAllServersMember();
		}
		
		final EndPointMember endPointMember;
		if (resource instanceof EndPointAwareResource) {
			final EndPointName endPointName = ((EndPointAwareResource) resource).getEndPointName();
			endPointMember = cube.getEndPointMember(endPointName);
		} else {
			endPointMember = cube.getAllEndPointsMember();
		}
		
		final ExternalResourceMember extResourceMember;
		if (resource instanceof ExternalResourceAwareResource) {
			final ExternalResourceName extResourceName = ((ExternalResourceAwareResource) resource).getExternalResourceName();
			extResourceMember = cube.getExternalResourceMember(extResourceName);
		} else {
			extResourceMember = cube.getAllExternalResourcesMember();
		}
		
		// The metric is located by its key, so two Metric objects with the same key share a cube
		// member.
		MetricMember metricMember = cube.getMetricMember(metric.getKey());
		final InsightCAddress baseAddr =
			cube.getAddressFactory().getAddress(
				placeHolderDataType, metricMember, serverMember,
				appMember, endPointMember, extResourceMember);
		// Only resources of type APPLICATION_SERVER_END_POINT or
		// APPLICATION_SERVER_EXTERNAL_RESOURCE get writable adapters; every other resource type
		// produces a read-only one.
		final boolean readOnly = !resource.getType().equals(ResourceType.APPLICATION_SERVER_END_POINT)
							  && !resource.getType().equals(ResourceType.APPLICATION_SERVER_EXTERNAL_RESOURCE);
		return createAdapter(cube, baseAddr, resource.getKey(), readOnly);
	}
	
	/**
	 * Receives the cube, the time-less base address, the resource key and the read-only flag
	 * computed above, and returns the concrete adapter.
	 */
	protected abstract T createAdapter(InsightCCube cube, InsightCAddress baseAddr, ResourceKey resourceKey, boolean readOnly);
}
