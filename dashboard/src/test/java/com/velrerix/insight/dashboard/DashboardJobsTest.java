package com.velrerix.insight.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.impl.jmx.JmxCollectionDataTransportReceiver;
import com.velrerix.insight.application.JVMStatistics;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.dashboard.plugins.build.info.BuildInfoController;
import com.velrerix.insight.dashboard.plugins.health.HealthController;
import com.velrerix.insight.dashboard.plugins.health.HealthDashboardPlugin;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.license.InsightLicenseManager;
import com.velrerix.insight.repo.agent.ActiveAgent;
import com.velrerix.insight.repo.agent.AgentRepo;
import com.velrerix.insight.repo.agent.SyncAgentsRequestEvent;
import com.velrerix.insight.repo.application.InsightApplication;
import com.velrerix.insight.repo.plugin.DashboardPluginRepo;
import com.velrerix.insight.repo.plugin.ExecutionContext;
import com.velrerix.insight.repo.plugin.ExecutionContextArea;
import com.velrerix.insight.repo.plugin.PluginExecution;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.trace.TraceReportService;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.trace.TraceReport;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.SystemNanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class DashboardJobsTest {
    @Test
    public void tracesSentOverTheDefaultJmxTransportReachTheReportService() throws Exception {
        List<TraceReport> reports = new ArrayList<TraceReport>();
        // This service records every report, so the test can inspect exactly what reached it. Its
        // count is the list size.
        TraceReportService service = new TraceReportService() {
            @Override
            public void processReport(TraceReport report) {
                reports.add(report);
            }

            @Override
            public long getTracesProcessed() {
                return reports.size();
            }
        };
        JmxCollectionDataTransportReceiver receiver = new JmxCollectionDataTransportReceiver();
        receiver.setMbeanServer(ManagementFactory.getPlatformMBeanServer());
        receiver.afterPropertiesSet();
        // The receiver and the attacher are registered as ready-made singletons. The assertions
        // expect data arriving at the receiver to reach the attacher once the context is
        // refreshed.
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("receiver", receiver);
        context.getBeanFactory().registerSingleton("attacher", new TraceReportAttacher(service));
        context.refresh();
        try {
            // A single root frame with no children, an HTTP operation and the time range 1000 to
            // 2000 makes a minimal trace.
            Frame root = new SimpleFrame(FrameId.valueOf(1L), null, new Operation().type(OperationType.HTTP).label("GET /shop"),
                                         new TimeRange(1000L, 2000L), Collections.<Frame>emptyList());
            Trace trace = Trace.newInstance(ApplicationName.valueOf("localhost", "shop"), TraceId.valueOf("t-shop"), root);
            // The size is checked right after this call with no wait, so the test requires
            // delivery to finish inside sendCollectedData.
            DispatcherContext.getInstance().getCollectionDataTransport().sendCollectedData(trace);
            assertEquals(1, reports.size());
            // The report wraps the sent trace, so its first trace must carry the same ID.
            assertEquals(trace.getId(), reports.get(0).getTraces().get(0).asTrace().getId());
        } finally {
            // The context is closed before the receiver is destroyed, and both happen even when an
            // assertion fails.
            context.close();
            receiver.destroy();
        }
    }

    @Test
    public void buildInfoHoldsTheDashboardAndEachActiveAgent() throws Exception {
        NanoTimeService time = SystemNanoTimeService.getInstance();
        // Every call on this repository proxy returns null, so the agents find no stored
        // properties.
        ResourceRepo noProperties = (ResourceRepo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResourceRepo.class }, (p, m, a) -> null);
        AgentRepo agents = new AgentRepo(Time.inMinutes(2), Time.inMinutes(15), time, new InsightConfig(), ConfigUtils.getInstance(),
                                         key -> new ActiveAgent(noProperties, time));
        // tc1 reports build 1.5/T1 through its runtime state.
        agents.mark(new ServerResource(ServerName.valueOf("tc1"), "tc1"), 0, time.nowNanoTime(),
                    new InsightAgentRuntimeState().withBuildInfo(new InsightVersion("1.5", "T1")));
        // an agent whose state-carrying heartbeat was lost
        agents.mark(new ServerResource(ServerName.valueOf("tc2"), "tc2"), 3, time.nowNanoTime(), null);
        BuildInfoController controller = new BuildInfoController(agents);
        // The dashboard's own version is set explicitly, so the expected "dashboard" entry is
        // known.
        controller.setDashboardVersion(new InsightVersion("2.0", "T2"));

        // The model holds a "dashboard" entry plus one entry per marked agent, keyed by server
        // name. tc2 has no runtime state, so it gets the UNKNOWN version and timestamp constants.
        ModelAndView mv = controller.getBuildInfo();
        assertEquals("jsonView", mv.getViewName());
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("dashboard", info("2.0", "T2"));
        expected.put("tc1", info("1.5", "T1"));
        expected.put("tc2", info(ActiveAgent.UNKNOWN_AGENT_VERSION_VALUE, ActiveAgent.UNKNOWN_AGENT_BUILDTIMESTAMP_VALUE));
        assertEquals(expected, mv.getModel());
        // Rendering through JsonView and parsing back with Jackson must give the same map, so the
        // model must survive a JSON round trip unchanged.
        assertEquals(expected, new ObjectMapper().readValue(render(new JsonView(), mv.getModel()), Map.class));
    }

    @Test
    public void aSyncRequestSendsTheDesiredSettingsOverEveryTransport() {
        NanoTimeService time = SystemNanoTimeService.getInstance();
        ResourceRepo noProperties = (ResourceRepo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResourceRepo.class }, (p, m, a) -> null);
        AgentRepo agents = new AgentRepo(Time.inMinutes(2), Time.inMinutes(15), time, new InsightConfig(), ConfigUtils.getInstance(),
                                         key -> new ActiveAgent(noProperties, time));
        ServerResource tc1 = new ServerResource(ServerName.valueOf("tc1"), "tc1");
        agents.mark(tc1, 0, time.nowNanoTime(), new InsightAgentRuntimeState());
        // depth is set for tc1 only, and enabled is set globally through the overload that takes
        // no server.
        CollectionSettingName depth = new CollectionSettingName("depth", "test-plugin"), enabled = new CollectionSettingName("enabled", "test-plugin");
        agents.setDesiredCollectionSetting(tc1, depth, 5L);
        agents.setDesiredCollectionSetting(enabled, Boolean.FALSE);
        List<Object> sent = new ArrayList<Object>();
        // The proxy records the first argument of every call on the transport, so each sent
        // message lands in the list.
        CollectionDataTransport transport = (CollectionDataTransport) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CollectionDataTransport.class }, (p, m, a) -> sent.add(a[0]));

        // The event is handled synchronously, so the message can be read at index 0 right after
        // this call.
        new AgentConfigSyncer(agents, Collections.singletonList(transport)).onApplicationEvent(new SyncAgentsRequestEvent(agents));
        SyncAgentConfigCollectionData message = (SyncAgentConfigCollectionData) sent.get(0);
        assertEquals(Collections.singletonMap(enabled, Boolean.FALSE), message.getGlobalSettingsMap());
        // Global and per-agent settings are kept apart: the global map holds only enabled=false,
        // and tc1's map holds only depth=5.
        assertEquals(Collections.singletonMap(depth, 5L), message.getAgentSettingsMap(tc1.getServer()));
        assertEquals(agents.calculateTracesPerAgent(), message.getAdvisedMaxTracesToSend());
    }

    @Test
    public void healthGivesJvmFiguresAndTheStatsOfEveryProviderWithPropertiesForAdminsOnly() throws Exception {
        InsightApplication app = new InsightApplication();
        // The JVM statistics are the only stats provider, so the property items must match exactly
        // its stats.
        JVMStatistics jvm = new JVMStatistics();
        app.setStatsProviders(Collections.singletonList(jvm));
        SecurityContextHolderStrategy security = SecurityContextHolder.getContextHolderStrategy();
        HealthController controller = new HealthController(app, security, InterceptConfiguration.getInstance());

        ExtendedModelMap rt = new ExtendedModelMap();
        // The real-time model holds exactly four entries, among them free memory, total memory and
        // uptime.
        assertEquals("plugins/health/simple/json", controller.getRealTimeProperties(rt));
        assertEquals(4, rt.size());
        assertTrue((Long) rt.get("jvm/memory/free") <= (Long) rt.get("jvm/memory/total"));
        assertTrue((Long) rt.get("jvm/uptime") > 0L);

        ExtendedModelMap props = new ExtendedModelMap();
        // With these flags the JSON view is chosen. There is one item per JVM stat, and no
        // "jvm/prop/" entries appear without an admin role.
        assertEquals("plugins/health/simple/json", controller.getProperties(props, true, false));
        assertEquals(jvm.getStats().size(), items(props).size());
        assertFalse(render(new JsonView(), props).contains("jvm/prop/"));

        // Authenticating as ROLE_INSIGHT_ADMIN with the other flag combination selects the
        // printable view. Its text must contain the java.version system property in the "id =
        // value" form.
        security.getContext().setAuthentication(new TestingAuthenticationToken("admin", "", "ROLE_INSIGHT_ADMIN"));
        try {
            ExtendedModelMap printable = new ExtendedModelMap();
            assertEquals("plugins/health/properties/printable", controller.getProperties(printable, false, true));
            assertTrue(render(new PrintableItemsView(), printable).contains("jvm/prop/java.version = " + System.getProperty("java.version")));
        } finally {
            // The security holder is shared, so clearing it keeps the admin login from affecting
            // later tests.
            security.clearContext();
        }
    }

    @Test
    public void pluginRegistryListsTheHealthPluginWithItsScriptForLoggedInUsers() {
        DashboardPluginRepo registry = new DashboardPluginRepo();
        registry.setPlugins(Collections.singleton(new HealthDashboardPlugin(new InsightVersion("2.0", "T2"), new StaticApplicationContext())));
        ExecutionContext page = new ExecutionContext();
        // The page context asks for the config-body script area with a logged-in user.
        page.setArea(ExecutionContextArea.CONFIG_BODY_SCRIPT);
        page.setLoggedIn(true);

        // The health plugin is the only plugin, and its script resource must exist.
        List<PluginExecution> executions = registry.getExecutions(page);
        assertEquals(1, executions.size());
        assertEquals("health", executions.get(0).getPlugin().getDescriptor().getName());
        assertTrue(executions.get(0).getExecution().getResource().exists());

        // The same page with no login yields no executions.
        page.setLoggedIn(false);
        assertTrue(registry.getExecutions(page).isEmpty());
    }

    @Test
    public void theLicenceCheckLogsThroughLog4jAtInfo() {
        // At least one root appender must be set up, and the licence manager's logger must be at
        // INFO exactly: INFO is on and DEBUG is off.
        assertTrue(org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements());
        assertTrue(org.apache.log4j.Logger.getLogger(InsightLicenseManager.class).isInfoEnabled());
        assertFalse(org.apache.log4j.Logger.getLogger(InsightLicenseManager.class).isDebugEnabled());
    }

    /**
     * Builds one expected build-info entry with the controller's own key constants.
     */
    private static Map<String, String> info(String version, String timestamp) {
        Map<String, String> info = new HashMap<String, String>();
        info.put(BuildInfoController.VERSION, version);
        info.put(BuildInfoController.BUILD_TIMESTAMP, timestamp);
        return info;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> items(Map<String, Object> model) {
        return (List<Map<String, String>>) model.get("items");
    }

    /**
     * Renders a view for an empty GET and returns what it wrote, decoded as UTF-8.
     */
    private static String render(View view, Map<String, ?> model) throws Exception {
        ServletMocks.Response rsp = new ServletMocks.Response();
        view.render(model, ServletMocks.request("GET", new HashMap<String, String>(), new byte[0]), rsp.proxy());
        return rsp.text();
    }
}
