/*
 * Integration tests that build one Spring context from the repository's XML configuration and
 * drive each repository job through its beans: trace reports, resource sync, metric updates, agent
 * heartbeats, tag rules and tags, and a full purge. Commands go through the CommandService by way
 * of process, and beans are looked up by type with bean. These helpers, NOW and endPoint are
 * public static, so other test classes reuse the same context and its stored data. Each test uses
 * its own application and agent names (j1shop, j2shop and so on), which keeps the tests' data
 * apart in the shared stores.
 */
package com.velrerix.insight.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.agent.command.AgentHeartbeatCommand;
import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandService;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.repo.agent.AgentRepo;
import com.velrerix.insight.repo.health.HealthSummary;
import com.velrerix.insight.repo.metric.HealthMetricData;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.counter.CounterMetricDataAdapter;
import com.velrerix.insight.repo.metric.data.gauge.GaugeMetricDataAdapter;
import com.velrerix.insight.repo.purge.PurgeService;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.repo.tag.persist.PersistedTag;
import com.velrerix.insight.repo.tag.persist.TagDAO;
import com.velrerix.insight.repo.tag.persist.TagRepo;
import com.velrerix.insight.repo.trace.TraceReportService;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.repo.trace.TraceSummary;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleRepo;
import com.velrerix.insight.repo.util.stats.BoxPlotDefinition;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.trace.TraceReport;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTagRule;
import com.velrerix.insight.trace.tag.TraceTagRuleList;
import com.velrerix.insight.util.boxplot.Box;
import com.velrerix.insight.util.time.DurationRange;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The repository's jobs, each through its own beans in the context the dashboard creates
 */
public class RepositoryJobsTest {
    static {
        // Static initialisers run in text order, so the configuration directory exists before the
        // context below is created.
        ConfigUtils.getInstance().getConfDir().mkdirs();
    }
    /**
     * One context for the whole JVM, so every test here and in the classes importing these helpers
     * shares its beans and stored data.
     */
    static final ClassPathXmlApplicationContext CTX = new ClassPathXmlApplicationContext("META-INF/insight/repo-context.xml");
    static final ServerName SERVER = ServerName.valueOf("host1");
    /** A whole minute, two minutes back: inside every metric layer */
    public static final long NOW = System.currentTimeMillis() / 60000L * 60000L - 120000L;

    /**
     * Returns the single bean of that type; getBean throws if there is none or more than one.
     */
    public static <T> T bean(Class<T> type) {
        return CTX.getBean(type);
    }

    /**
     * Hands the commands to the context's CommandService one by one, in argument order.
     */
    public static void process(Command... commands) {
        for (Command c : commands) {
            bean(CommandService.class).processCommand(c);
        }
    }

    /** An HTTP request of the given time whose end point the agent already named */
    static Trace trace(String id, ServerName server, String app, String endPoint, long start, long millis) {
        // The root frame and the end point analysis share this range, so the trace lasts millis;
        // for example, start 0 and millis 900 give 0..900.
        TimeRange range = TimeRange.milliTimeRange(start, start + millis);
        Operation http = new Operation().type(OperationType.HTTP).label("GET /" + app);
        // A lone root frame with id 1, no parent and no children.
        Frame root = new SimpleFrame(FrameId.valueOf(1), null, http, range, Collections.<Frame>emptyList());
        return new Trace(server, ApplicationName.valueOf("localhost", app), new Date(start), TraceId.valueOf(id), root,
                new EndPointAnalysis(range, endPoint, endPoint, "/" + app, 1, http));
    }

    /**
     * Key of the end point resource for the app on host "localhost" and server host1; the metric
     * keys in the tests are built on it.
     */
    public static ResourceKey endPoint(String app, String endPoint) {
        return new ApplicationServerEndPointResource(ApplicationName.valueOf("localhost", app), SERVER, EndPointName.valueOf(endPoint)).getKey();
    }

    /**
     * Trace ids in the order the repository returned them, so the assertions check order as well
     * as content.
     */
    static List<String> ids(List<TraceSummary> summaries) {
        return summaries.stream().map(s -> s.getId().toString()).collect(Collectors.toList());
    }

    @Test
    public void storesAnalysedTracesAndFindsThemByIdRangeAppServerEndPointTagAndDuration() {
        // The traces run start..start+900, start+1000..start+1020 and start+2000..start+2300, with
        // the third on host2.
        long start = NOW - 60000L;
        ServerName server2 = ServerName.valueOf("host2");
        bean(TraceReportService.class).processReport(new TraceReport(SERVER, Arrays.asList(
                trace("j1-slow", SERVER, "j1shop", "Cart#show", start, 900), trace("j1-fast", SERVER, "j1shop", "Cart#list", start + 1000, 20),
                trace("j1-admin", server2, "j1admin", "Admin#home", start + 2000, 300))));
        TraceRepo repo = bean(TraceRepo.class);
        // Covers all three traces, since the last one ends at start+2300.
        TimeRange range = TimeRange.milliTimeRange(start, start + 3000);

        assertEquals(TraceId.valueOf("j1-slow"), repo.findTrace(TraceId.valueOf("j1-slow")).getId());
        // Expected in start order, across both servers.
        assertEquals(Arrays.asList("j1-slow", "j1-fast", "j1-admin"), ids(repo.findSummaries(range)));
        assertEquals(Arrays.asList("j1-admin"), ids(repo.findSummaries(ApplicationName.valueOf("localhost", "j1admin"), range)));
        assertEquals(Arrays.asList("j1-admin"), ids(repo.findSummaries(server2, range)));
        // Server and application together leave the two j1shop traces.
        assertEquals(Arrays.asList("j1-slow", "j1-fast"), ids(repo.findSummaries(SERVER, ApplicationName.valueOf("localhost", "j1shop"), range)));
        // the default rule: over 4 times its 200 ms frustrates
        ResourceKey app = ApplicationServerResource.makeKey(ApplicationName.valueOf("localhost", "j1shop"), SERVER);
        // 900 ms is over 4 × 200 = 800 ms, so j1-slow is frustrated, while the 20 ms j1-fast is
        // not.
        assertEquals(Arrays.asList("j1-slow"), ids(repo.findSummariesByTag(NapdexTraceTagRule.FRUSTRATED_TAG, app, range, 10)));
        // Only j1-fast ran on Cart#list, and the bounds 0..Long.MAX_VALUE admit any length.
        assertEquals(Arrays.asList("j1-fast"), ids(repo.findRepresentativeSummaries(endPoint("j1shop", "Cart#list"), range, new DurationRange(0, Long.MAX_VALUE), 10)));
        // The bounds are in nanoseconds: 100 to 1000 ms keeps the 900 ms j1-slow and drops the 20
        // ms j1-fast; j1-admin belongs to another application.
        assertEquals(Arrays.asList("j1-slow"), ids(repo.findRepresentativeSummaries(app, range, new DurationRange(Time.inMillis(100).getNanos(), Time.inMillis(1000).getNanos()), 10)));

        // The cutoff at start+950 falls after j1-slow and before j1-fast begins, so exactly one
        // trace is expected to go.
        assertEquals(1, repo.removeTraces(Time.inMillis(start + 950), 10));
        assertNull(repo.findTrace(TraceId.valueOf("j1-slow")));
        // A limit of Integer.MAX_VALUE removes nothing, while a limit of 0 with second argument 1
        // is expected to remove exactly one.
        assertEquals(0, repo.removeRandomTracesToLimitMemory(Integer.MAX_VALUE, 10));
        assertEquals(1, repo.removeRandomTracesToLimitMemory(0, 1));
        // Clears what is left, so the same range then finds nothing.
        repo.removeStoredData();
        assertEquals(Collections.emptyList(), repo.findSummaries(range));
    }

    @Test
    public void syncsResourcesAsMBeansQueriesAndRemovesThem() throws Exception {
        ApplicationName app = ApplicationName.valueOf("localhost", "j2shop");
        ResourceKey key = ApplicationServerResource.makeKey(app, SERVER);
        // The resource enters through the command path, not through the repository directly.
        process(new SyncResourceCommand(new ApplicationServerResource(app, SERVER)));
        ResourceRepo repo = bean(ResourceRepo.class);

        // The query requires both the application and the type, so only the application server
        // resource is expected.
        assertEquals(Arrays.asList(key), repo.findResources(new ResourceQuery().requireApplication(app).requireType(ResourceType.APPLICATION_SERVER))
                .stream().map(Resource::getKey).collect(Collectors.toList()));
        // A stored resource is expected to be registered in the platform MBean server under its
        // key's object name, and unregistered once removed.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(key.getObjectName()));
        repo.removeResource(key);
        assertNull(repo.findResource(key));
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(key.getObjectName()));
    }

    @Test
    public void metricUpdatesLandInTheCubeAndReadBackAsValuesSegmentsBoxPlotsAndHealth() {
        ResourceKey ep = endPoint("j3shop", "Cart#show");
        long start = NOW - 60000L;
        // The minute from NOW - 60 s, which the four 15 s slots below fill exactly.
        TimeRange minute = TimeRange.milliTimeRange(start, start + 60000L);
        ResourceMetricKey calls = ResourceMetricKey.valueOf(ep, Metrics.INVOCATION_COUNT);
        ResourceMetricKey times = ResourceMetricKey.valueOf(ep, Metrics.ENDPOINT_RESPONSE_TIME);
        // Slot i gets i+1 calls and a response time of 100·(i+1). The first three slots also count
        // one satisfied call and the last one a frustrated call.
        for (int i = 0; i < 4; i++) {
            TimeRange slot = TimeRange.milliTimeRange(start + i * 15000L, start + i * 15000L + 15000L);
            process(new UpdateMetricCommand(calls, slot, i + 1), new UpdateMetricCommand(times, slot, 100 * (i + 1)),
                    new UpdateMetricCommand(ResourceMetricKey.valueOf(ep, (i < 3 ? NapdexTraceTagRule.SATISFIED_TAG : NapdexTraceTagRule.FRUSTRATED_TAG).getMetricKey()), slot, 1));
        }
        MetricDataRepo repo = bean(MetricDataRepo.class);
        CounterMetricDataAdapter counter = (CounterMetricDataAdapter) repo.findMetricData(calls);
        // Calls sum over the minute to 1+2+3+4 = 10.
        assertEquals(10d, counter.getValueRepresenting(minute), 0d);
        // Two boxes split the minute into halves; the first holds the slots with 1 and 2 calls and
        // the second those with 3 and 4, giving 3 and 7.
        assertEquals(Arrays.asList(3L, 7L), counter.getBoxPlot(new BoxPlotDefinition(2, minute)).getBoxes().stream().map(Box::getNumPoints)
                .collect(Collectors.toList()));
        GaugeMetricDataAdapter gauge = (GaugeMetricDataAdapter) repo.findMetricData(times);
        // Unweighted mean of 100, 200, 300 and 400 is 250; weighting by calls would give 300.
        assertEquals(250d, gauge.getSummary(minute).getMean(), 0d);
        // Health is read through createOrGetMetricData; 3 satisfied and 1 frustrated score 3/4 =
        // 0.75.
        HealthSummary health = ((HealthMetricData) repo.createOrGetMetricData(ResourceMetricKey.valueOf(ep, Metrics.HEALTH))).getSummary(minute);
        assertEquals(0.75d, health.getScore().doubleValue(), 0d);
    }

    @Test
    public void heartbeatsMarkActiveAgentsWithDesiredSettingsAndExclusions() throws Exception {
        ServerResource agent = new ServerResource(ServerName.valueOf("j4agent"), "j4agent");
        // A heartbeat with the current wall-clock time is expected to make the agent active.
        process(new AgentHeartbeatCommand(agent, new InsightAgentRuntimeState(true), 1, System.currentTimeMillis()));
        AgentRepo repo = bean(AgentRepo.class);
        assertTrue(repo.getActiveAgentMap().containsKey(agent));

        CollectionSettingName setting = new CollectionSettingName("j4.enabled", "j4");
        // The desired setting is expected to appear on the agent's entry in the active map.
        repo.setDesiredCollectionSetting(agent, setting, Boolean.FALSE);
        assertEquals(Boolean.FALSE, repo.getActiveAgentMap().get(agent).getDesiredCollectionSettings().get(setting));
        // An added exclusion is expected to be stored with the value FALSE.
        repo.addDesiredTraceFilterExclusion("/j4/**");
        assertEquals(Boolean.FALSE, repo.getDesiredTraceFilterExclusions().get("/j4/**"));

        // A second repository built outside the context, with 1 ms as its first time argument
        // instead of the context's own setting.
        AgentRepo quick = new AgentRepo(Time.inMillis(1), Time.inMinutes(15), bean(NanoTimeService.class),
                bean(InsightConfig.class), bean(ConfigUtils.class),
                new AgentRepo.BeanFactoryAgentCreator(CTX));
        // After the 20 ms sleep, well past the 1 ms first argument, the agent is expected to be no
        // longer active.
        quick.mark(agent, 1, Time.inMillis(System.currentTimeMillis()), null);
        Thread.sleep(20);
        assertTrue(quick.getActiveAgents().isEmpty());
    }

    @Test
    public void syncsTagRulesAndFindsOrCreatesTags() {
        TraceTagRuleRepo rules = bean(TraceTagRuleRepo.class);
        TraceTagRuleList list = new TraceTagRuleList();
        // Precedence 0 matches every end point at 200 ms, and precedence 1 matches names ending in
        // #export at 5000 ms.
        list.addRule(new NapdexTraceTagRule(0, ".*", 200));
        list.addRule(new NapdexTraceTagRule(1, ".*#export", 5000));
        rules.syncRuleList(list);
        // The stored list is expected in descending precedence, 1 before 0.
        assertEquals(Arrays.asList(1, 0), rules.getRuleList().getRules().stream().map(TraceTagRule::getPrecedence).collect(Collectors.toList()));
        // Report#export matches both patterns, and the higher-precedence rule's 5000 ms is
        // expected to win.
        assertEquals(5000L, rules.findResponseTimeThreshold(new ApplicationServerEndPointResource(ApplicationName.valueOf("j5"), SERVER, EndPointName.valueOf("Report#export"))));

        TagRepo tags = bean(TagRepo.class);
        Tag tag = new Tag("j5-tag");
        // No other test here creates j5-tag, so it is absent before the first findOrCreateTag.
        assertFalse(tags.tagExists(tag));
        // The first call creates the tag and the second is expected to return that same instance.
        assertSame(tags.findOrCreateTag(tag), tags.findOrCreateTag(tag));
        // PersistedTag equality is by name only, so a fresh unsaved copy equals the stored one.
        assertEquals(new PersistedTag(tag), bean(TagDAO.class).findTag(tag));
    }

    @Test
    public void purgesAllDataOnItsThread() throws Exception {
        // The trace report is expected to also feed its end point's invocation count, one call in
        // the minute from NOW.
        bean(TraceReportService.class).processReport(new TraceReport(trace("j6", SERVER, "j6shop", "Cart#show", NOW, 10)));
        ResourceMetricKey calls = ResourceMetricKey.valueOf(endPoint("j6shop", "Cart#show"), Metrics.INVOCATION_COUNT);
        TimeRange minute = TimeRange.milliTimeRange(NOW, NOW + 60000L);
        assertEquals(1d, bean(MetricDataRepo.class).findMetricData(calls).getValueRepresenting(minute), 0d);

        PurgeService purge = bean(PurgeService.class);
        // The purge runs on its own thread, so the loop polls every 20 ms, at most 500 times
        // (about 10 s), until a last full purge time appears.
        purge.startPurgeAll();
        for (int i = 0; (purge.getLastFullPurge() == null) && (i < 500); i++) {
            Thread.sleep(20);
        }
        assertNotNull(purge.getLastFullPurge());
        // After the purge the trace and every resource are expected gone; the metric can still be
        // found, but it reads 0.
        assertNull(bean(TraceRepo.class).findTrace(TraceId.valueOf("j6")));
        assertTrue(bean(ResourceRepo.class).findAllResources().isEmpty());
        assertEquals(0d, bean(MetricDataRepo.class).findMetricData(calls).getValueRepresenting(minute), 0d);
    }
}
