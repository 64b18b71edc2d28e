/*
 * Builds an in-memory cube over seven dimensions (data type, metric, server, application, end
 * point, external resource and time) and serves as the entry point for finding members and reading
 * cells. The constructor wires each dimension to its sources, records the all-member of the four
 * resource dimensions and sets the roll-up access that supplies cells. Callers look up members by
 * name or key, assemble addresses with the exposed address factory, and pass them to getCell,
 * which delegates to the cube. setCellAccess can later replace the cell source for all subsequent
 * reads.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.metric.MetricKey;
import com.velrerix.insight.repo.chronur.ccube.CAddress;
import com.velrerix.insight.repo.chronur.ccube.CCell;
import com.velrerix.insight.repo.chronur.ccube.CCellRollUpAccess;
import com.velrerix.insight.repo.chronur.ccube.CCube;
import com.velrerix.insight.repo.chronur.ccube.CCubeKey;
import com.velrerix.insight.repo.chronur.ccube.CCubeQueryContext;
import com.velrerix.insight.repo.chronur.ccube.memory.MemoryCCube;
import com.velrerix.insight.repo.metric.MetricProvider;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.AppMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.DataTypeMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.EndPointMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ExternalResourceMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.MemberAssociationsCache;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.MetricMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerDimension;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMember;
import com.velrerix.insight.repo.metric.data.chronur.dim.ServerMemberKey;
import com.velrerix.insight.repo.metric.data.chronur.dim.TimeDimension;
import com.velrerix.insight.repo.resource.ResourceRepo;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An instance of {@link CCube} set up for querying {@link DataType}s across {@link MetricKey}s, {@link ServerName}s,
 * and {@link ApplicationName}s
 * 
 * 
 */
@InsightComponent
public class InsightCCube {
	/**
	 * Kept so getStructureFactory returns the same instance the time dimension was built with.
	 */
	private FrozenRollUpStructureFactory struct;
	private CCube cube;

	/**
	 * Each dimension is held so the getters and member lookups reach the same instance that was
	 * added to the cube.
	 */
	private DataTypeDimension typeDim;
	private MetricDimension metricDim;
	private ServerDimension serverDim;
	private ServerMember allServers;
	private AppDimension appDim;
	private AppMember allApps;
	private EndPointDimension endPointDim;
	private EndPointMember allEndPoints;
	private ExternalResourceDimension extResourceDim;
	private ExternalResourceMember allExtResources;
	private TimeDimension timeDim;

	private InsightCAddressFactory addrFactory;

	@Autowired
	public InsightCCube(FrozenRollUpStructureFactory struct, MetricProvider metricProvider, ResourceRepo resourceRepo,
			MemberAssociationsCache assocCache, InsightCCellRollUpAccess rollUpAccess, InsightCAddressFactory addrFactory) {
		this.struct = struct;
		// Dimensions are added in the same order InsightCAddressWithTime lists its members and
		// builds its key: data type, metric, server, app, end point, external resource, time.
		cube = new MemoryCCube(new CCubeKey("metricData"));

		typeDim = new DataTypeDimension();
		cube.addDimension(typeDim);

		metricDim = new MetricDimension(metricProvider);
		cube.addDimension(metricDim);

		serverDim = new ServerDimension(resourceRepo, assocCache);
		// The all-members are fetched once here, and the getters below return these same instances
		// instead of asking the dimension again.
		allServers = serverDim.getAllMember();
		cube.addDimension(serverDim);

		appDim = new AppDimension(resourceRepo, assocCache);
		allApps = appDim.getAllMember();
		cube.addDimension(appDim);

		endPointDim = new EndPointDimension(resourceRepo, assocCache);
		allEndPoints = endPointDim.getAllMember();
		cube.addDimension(endPointDim);

		extResourceDim = new ExternalResourceDimension(resourceRepo, assocCache);
		allExtResources = extResourceDim.getAllMember();
		cube.addDimension(extResourceDim);

		// The time dimension is built from the roll-up structure factory and the same association
		// cache passed to the four resource dimensions.
		timeDim = new TimeDimension(struct, assocCache);
		cube.addDimension(timeDim);

		// Cells are read through the injected roll-up access until setCellAccess swaps it.
		cube.setCellAccess(rollUpAccess);

		// The cube itself never uses this factory; callers get it through getAddressFactory to
		// build addresses for getCell.
		this.addrFactory = addrFactory;
	}

	public DataTypeDimension getDataTypeDimension() {
		return typeDim;
	}

	public TimeDimension getTimeDimension() {
		return timeDim;
	}

	public MetricDimension getMetricDimension() {
		return metricDim;
	}

	public ServerDimension getServerDimension() {
		return serverDim;
	}

	public AppDimension getAppDimension() {
		return appDim;
	}

	public EndPointDimension getEndPointDimension() {
		return endPointDim;
	}

	public ExternalResourceDimension getExtResourceDimention() {
		return extResourceDim;
	}

	public DataTypeMember getDataTypeMember(DataType type) {
		// Member lookups build the dimension's key from the given name and cast the result to the
		// dimension's member type. Data type and metric keys use a constructor, the others a
		// static memberKey method.
		return (DataTypeMember) typeDim.getMemberByKey(new DataTypeMemberKey(type));
	}

	public ServerMember getServerMember(ServerName server) {
		return (ServerMember) serverDim.getMemberByKey(ServerMemberKey.memberKey(server));
	}

	public ServerMember getAllServersMember() {
		return allServers;
	}

	public AppMember getApplicationMember(ApplicationName app) {
		return (AppMember) appDim.getMemberByKey(AppMemberKey.memberKey(app));
	}

	public AppMember getAllApplicationsMember() {
		return allApps;
	}

	public MetricMember getMetricMember(MetricKey metric) {
		return (MetricMember) metricDim.getMemberByKey(new MetricMemberKey(metric));
	}

	public EndPointMember getEndPointMember(EndPointName ep) {
		return (EndPointMember) endPointDim.getMemberByKey(EndPointMemberKey.memberKey(ep));
	}

	public EndPointMember getAllEndPointsMember() {
		return allEndPoints;
	}

	public ExternalResourceMember getExternalResourceMember(ExternalResourceName extResource) {
		return (ExternalResourceMember) extResourceDim.getMemberByKey(ExternalResourceMemberKey.memberKey(extResource));
	}

	public ExternalResourceMember getAllExternalResourcesMember() {
		return allExtResources;
	}

	/**
	 * Replaces the cell source for all later getCell calls, including the roll-up access given to
	 * the constructor.
	 */
	public void setCellAccess(CCellRollUpAccess rollUpProvider) {
		cube.setCellAccess(rollUpProvider);
	}

	/**
	 * Gets a single cell from the cube given an approprietly configured address
	 *
	 * @param addr
	 *            Address containing a member for each dimension (with all provided facts being rolled up to the passed
	 *            in cell)
	 * @return Cube-attached cell
	 */
	public CCell getCell(CAddress addr) {
		// The address needs a member for each of the seven dimensions; the cube resolves the cell
		// through whichever cell access is currently set.
		return cube.getCell(addr);
	}

	/**
	 * Gets a single cell from the cube given an approprietly configured address, using the given query context
	 *
	 * @param addr
	 *            Address containing a member for each dimension (with all provided facts being rolled up to the passed
	 *            in cell)
	 * @param context
	 *            The query context
	 * @return Cube-attached cell
	 */
	public CCell getCell(CAddress addr, CCubeQueryContext context) {
		// Works like the single-argument form, but the given query context is passed to the cube
		// along with the address.
		return cube.getCell(addr, context);
	}

	public FrozenRollUpStructureFactory getStructureFactory() {
		return struct;
	}

	public InsightCAddressFactory getAddressFactory() {
		return addrFactory;
	}
}
