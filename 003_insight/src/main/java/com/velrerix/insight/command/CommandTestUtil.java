/*
 * Builds sample commands of each kind with fixed values, one static factory per kind, and
 * createCommandArray gathers one of each. Every call constructs new objects. Several metric
 * factories derive their metric key by building a server resource command for the server name
 * butter and keeping only its resource key.
 */
package com.velrerix.insight.command;

import com.velrerix.insight.agent.command.AgentHeartbeatCommand;
import com.velrerix.insight.agent.command.AgentIdentityCommand;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.color.command.ColorCommand;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.config.command.SyncAgentCommand;
import com.velrerix.insight.config.command.SyncTraceTagRuleListCommand;
import com.velrerix.insight.config.command.v18.SyncAgentConfigCommand;
import com.velrerix.insight.histogram.IndexedBin;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.intercept.remote.ExternalResourceName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.SyncMetricDataTagCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.plugin.PluginSet;
import com.velrerix.insight.resource.ApplicationEndPointResource;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.resource.command.SyncResourcePropertiesCommand;
import com.velrerix.insight.trace.TraceUtil;
import com.velrerix.insight.trace.command.ProcessTraceCommand;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagRuleList;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is to provide utility methods for testing and its meant to be used
 * only for testing and not for use in production code.
 *
 */
public class CommandTestUtil {

	/**
	 * Holds twenty commands, one from each command factory in this class. Each factory is called
	 * exactly once. getServerResourceCommand gets the server name serverName here, while the
	 * metric factories call it with butter.
	 */
	public static Command[] createCommandArray() {
		return new Command[] {
				getApplicationResourceCommand(),
				getAgentIdentity() ,
				getSyncResourceProp(),
				getApplicationEndpointResourceCommand(),
				getApplicationServerEndpointResourceCommand(),
				getApplicationServerResourceCommand(),
				getExternalResourceCommand(),
				getServerResourceCommand("serverName", "a label"),
				getUpdateGauge(),
				getIncrementCommand(),
				getStoreTraceCommand(),
				getProcessTraceCommand(),
				getAddPointCommand(),
				getHeartBeatCommand(),
				getMetricDataTagCommand(),
				getSyncAgentConfigCommand(),
				getSyncAgentCommand(),
				getTraceTagCommand(),
				getProcessTraceStopWatchCommand(),
				getColorCommand(),
			};
	}
	
	/**
	 * Only the excluded-trace-path list is set, with two paths. Every other setting keeps the
	 * default of InsightConfig. getSyncAgentCommand wraps a fresh result of this method.
	 */
	public static InsightConfig getInsightConfig(){
		InsightConfig config = new InsightConfig();
		config.setExcludeTraceByPath(Arrays.asList("path1","path2"));
		return config;
	}

	public static SyncAgentConfigCommand getSyncAgentConfigCommand(){
		SyncAgentConfigCommand cmd = new SyncAgentConfigCommand();
		// The three rules use different numbers and patterns, so a comparison notices if a rule is
		// lost or swapped.
		cmd.setNapdexTraceTagRules(Arrays.asList(new NapdexTraceTagRule(1234, "pattern1", 4321L), new NapdexTraceTagRule(2345, "pattern2", 5432L), new NapdexTraceTagRule(3456, "pattern3", 6543L)));
		// This list has three paths, one more than the two in getInsightConfig.
		cmd.setExcludeTracePathList(Arrays.asList("path1","path2","path3"));
		cmd.setMaxNumberOfTracesPerMinute(1234);
		
		return cmd;
	}
	public static SyncAgentCommand getSyncAgentCommand(){
		// The number 212 is passed as it stands with a new config from getInsightConfig.
		return new SyncAgentCommand(getInsightConfig(), 212);
	}
	public static SyncTraceTagRuleListCommand getTraceTagCommand(){
		TraceTagRuleList ttrl = new TraceTagRuleList();
		// The rule list ends up with exactly one rule.
		ttrl.addRule(new NapdexTraceTagRule(1, "butter", 344555L));
		return new SyncTraceTagRuleListCommand(ttrl);
	}
	public static SyncResourcePropertiesCommand getSyncResourceProp(){
		// The server name myserver also appears in getAgentIdentity and
		// getApplicationServerEndpointResourceCommand.
		ServerResource server = new ServerResource(ServerName.valueOf("myserver"));
		ResourceProperties props = new ResourceProperties(server.getKey());
		// Both properties pass false as the third argument, and their keys and values mirror each
		// other.
		props.setProperty("one", "two",false);
		props.setProperty("two", "one",false);
		// The same server key is given both to the properties and to the command.
		return new SyncResourcePropertiesCommand(server.getKey(), props);
	}
	public static AgentIdentityCommand getAgentIdentity(){
		// The server and properties are the same as in getSyncResourceProp, so the identity
		// command carries equal resource data.
		ServerResource server = new ServerResource(ServerName.valueOf("myserver"));
		ResourceProperties props = new ResourceProperties(server.getKey());
		props.setProperty("one", "two",false);
		props.setProperty("two", "one",false);
		// The plugin set is tied to the same server resource and holds one plugin descriptor.
		PluginSet plugins = new PluginSet();
		plugins.setServer(server);
		HashSet<PluginDescriptor> pluginDescriptors = new HashSet<PluginDescriptor>();
		pluginDescriptors.add(new PluginDescriptor("pluginname", "pluginversion", "pluginpublisher", "http://blah"));
		plugins.setPlugins(pluginDescriptors);
		return new AgentIdentityCommand(server, props, plugins);
	}
	public static SyncResourceCommand getExternalResourceCommand(){
		EndpointApplicationServerExternalResource extern = new EndpointApplicationServerExternalResource(EndPointName.valueOf("FooEndPoint"),
				ApplicationName.valueOf("FooApplication"),
				ServerName.valueOf("FooServer"),
				ExternalResourceName.valueOf("mysql:FooExternalResource"),
				"mysql:jdbc-subtype", "mysql", "Some sort of fancy label", "127.0.0.1", 8080,"blue", false, null);
		
		return new SyncResourceCommand(extern);
	}

	
	public static SyncResourceCommand getApplicationServerEndpointResourceCommand(){
		// It reuses the names appName and endPoint from the other application factories, with the
		// server name myserver.
		ApplicationServerEndPointResource appEndPointServerRes = new ApplicationServerEndPointResource(ApplicationName.valueOf("appName"), ServerName.valueOf("myserver"),
				EndPointName.valueOf("endPoint"), "a label");
		return new SyncResourceCommand(appEndPointServerRes);
	}

	public static SyncResourceCommand getApplicationEndpointResourceCommand(){
		ApplicationEndPointResource appEndPointRes = new ApplicationEndPointResource(ApplicationName.valueOf("appName"),EndPointName.valueOf("endPoint"), "a label");
		return new SyncResourceCommand(appEndPointRes);
	}


	public static SyncResourceCommand getApplicationResourceCommand(){
		ApplicationResource appRes = new ApplicationResource(ApplicationName.valueOf("appName"),"a label");
		return new SyncResourceCommand(appRes);
	}
	

	public static SyncResourceCommand getApplicationServerResourceCommand(){
		ApplicationServerResource appServerRes = new ApplicationServerResource(ApplicationName.valueOf("appName"), ServerName.valueOf("serverName"),"a label");
		return new SyncResourceCommand(appServerRes);
	}

	public static SyncResourceCommand getServerResourceCommand(String server, String label){
		// Unlike the other resource factories, the server resource is built from the key that
		// makeKey produces, plus a label. The name and label come from the caller.
		ServerResource serverRes = new ServerResource(ServerName.valueOf(server).makeKey(), label);
		return new SyncResourceCommand(serverRes);
	}
	
	public static UpdateMetricDistributionCommand getUpdateGauge(){
		// Only the resource key of the butter server command is kept. It is paired with the
		// endpoint response time metric.
		ResourceMetricKey key = ResourceMetricKey.valueOf(getServerResourceCommand("butter","butter-label").getResource().getKey(), Metrics.ENDPOINT_RESPONSE_TIME);
		IndexedBin bin1 = new IndexedBin(1,4L);
		IndexedBin bin2 = new IndexedBin(2,6L);
		// The sparse histogram holds two fixed bins over the shared gauge histogram definition
		// instance.
		SparseHistogram histo = new SparseHistogram(InsightGaugeHistogramDefinition.getInstance(),Arrays.asList(bin1,bin2));
		// The value covers the time range 0 to 56, with literal numbers for the other constructor
		// arguments.
		GaugeMetricValue gauge = new GaugeMetricValue(TimeRange.range(0L,56L), 34d, 80d, 40l, 400d, 600d, histo);
		return new UpdateMetricDistributionCommand(key, gauge);
	}
	public static UpdateMetricCommand getIncrementCommand(){
		// This uses the same butter server key as getUpdateGauge, but with the invocation count
		// metric.
		ResourceMetricKey key = ResourceMetricKey.valueOf(getServerResourceCommand("butter","butter-label").getResource().getKey(), Metrics.INVOCATION_COUNT);
		// The counter value is 56 over the same 0 to 56 time range used by getUpdateGauge.
		CounterMetricValue counter = new CounterMetricValue(TimeRange.range(0L,56L), 56d);
		return new UpdateMetricCommand(key, counter);
	}

	public static StoreTraceCommandV18 getStoreTraceCommand(){
		Trace trace = TraceUtil.makeTrace("myapp", "/path", "traceid-1234");
		// The two distinct tags go into a HashSet, so their iteration order is not fixed.
		Set<TraceTag> tags = new HashSet<TraceTag>(Arrays.asList(new TraceTag[]{TraceTag.valueOf("mytag"), TraceTag.valueOf("mytag2")}));
		ResourceKey endPointKey = ResourceKey.valueOf("mytype", "blahblah-endPoint");
		// The error list holds exactly one error.
		List<TraceError> errors = Arrays.asList(new TraceError[] {new TraceError("crashed")});
	    DataPoint responseTime = DataPoint.dp(45,23.0);
		// The single endpoint key is passed as a one-element set, and the response time uses the
		// same point as getAddPointCommand.
		return new StoreTraceCommandV18(trace, tags, Collections.singleton(endPointKey), errors, responseTime);
	}

	public static ProcessTraceCommand getProcessTraceCommand(){
		// The trace tree comes from TraceUtil. getProcessTraceStopWatchCommand uses the same
		// application, path and trace id and differs only in the frame creator.
		return new ProcessTraceCommand(TraceUtil.makeTraceTree("myapp2", "/path/for/me", "traceid-12345"));
	}
	public static ProcessTraceCommand getProcessTraceStopWatchCommand(){
		// A stopwatch frame creator is passed as the extra argument, so the tree differs from
		// getProcessTraceCommand only in how its frames are created.
		return new ProcessTraceCommand(TraceUtil.makeTraceTree("myapp2", "/path/for/me", "traceid-12345",new TraceUtil.StopWatchTestFrameCreator()));
	}

	public static UpdateMetricCommand getAddPointCommand(){
		// The key equals the one in getUpdateGauge, but the value is a plain data point instead of
		// a gauge value.
		ResourceMetricKey key = ResourceMetricKey.valueOf(getServerResourceCommand("butter","butter-label").getResource().getKey(), Metrics.ENDPOINT_RESPONSE_TIME);
		return new UpdateMetricCommand(key, DataPoint.dp(45, 23.0));
	}

	public static AgentHeartbeatCommand getHeartBeatCommand(){
		// The four settings share a collection name and description but have distinct plugin
		// names, with boolean true, boolean false, a long and a string as values.
		InsightAgentRuntimeState rts = new InsightAgentRuntimeState()
				.withCollectionSetting(new CollectionSettingName("mycollection", "myplugin", "mydescription"), true)
				.withCollectionSetting(new CollectionSettingName("mycollection", "myplugin1", "mydescription"), false)
				.withCollectionSetting(new CollectionSettingName("mycollection", "myplugin2", "mydescription"), 1L)
				.withCollectionSetting(new CollectionSettingName("mycollection", "myplugin3", "mydescription"), "string");
		
		// The server resource is built from a key, as in getServerResourceCommand, and the number
		// 10 is passed as it stands.
		return new AgentHeartbeatCommand(new ServerResource(ServerName.valueOf("aserver").makeKey(), "alabel"), rts,10);
	}

	public static SyncMetricDataTagCommand getMetricDataTagCommand(){
		// The key equals the one in getIncrementCommand, the butter server with the invocation
		// count metric.
		ResourceMetricKey key = ResourceMetricKey.valueOf(getServerResourceCommand("butter","butter-label").getResource().getKey(), Metrics.INVOCATION_COUNT);
		return new SyncMetricDataTagCommand(key, "mytagName", "tag");
	}

	public static ColorCommand getColorCommand(){
		// The key is made from an endpoint named getColorCommand, and the three string arguments
		// are fixed literals.
		return new ColorCommand(EndPointName.valueOf("getColorCommand").makeKey(),"inputId","rootId","7.3.6.5");
	}
}
