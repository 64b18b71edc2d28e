/*
 * Tests the path from a recorded trace to the commands stored for it. Helpers build a two-frame
 * trace (an HTTP root over a method child), end-point analyzers with fixed scores, and an analysis
 * service wired with Napdex tag rules, an error analyzer that can report a single error, and
 * optional external-resource analyzers. The workflow test runs traces through a path filter, the
 * service, a list of command generators and a plugin metrics generator, then groups the commands
 * by class and checks each kind. The other tests call analyze directly to check end-point choice
 * and tagging.
 */
package com.velrerix.insight.trace.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.color.command.ColorCommand;
import com.velrerix.insight.color.command.ExternalResourceColorPair;
import com.velrerix.insight.command.Command;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.endpoint.EndPointAnalyzer;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.metrics.MetricsBag;
import com.velrerix.insight.intercept.metrics.MetricsGenerator;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.topology.ExternalResourceAnalyzer;
import com.velrerix.insight.intercept.topology.ExternalResourceDescriptor;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameId;
import com.velrerix.insight.intercept.trace.SimpleFrame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceError;
import com.velrerix.insight.intercept.trace.TraceErrorAnalyzer;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.data.command.SyncMetricDataTagCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricDistributionCommand;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.trace.AntPathTraceFilter;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagAnalyzer;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;
import com.velrerix.insight.trace.tag.TraceTagRuleList;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.time.TimeRange;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TraceAnalysisWorkflowTest {
    /**
     * Every trace and each service's server resource share this server, so the keys built from it
     * in the assertions match the generated ones.
     */
    private static final ServerName SERVER = ServerName.valueOf("host1");

    /** A request to the uri whose child method frame runs for the given time */
    private static Trace trace(String uri, long millis) {
        // Root and child share one range starting at 1000 ms, so the method frame's time equals
        // the trace's time; for example, trace("/x", 500) spans 1000 to 1500 ms.
        TimeRange range = TimeRange.milliTimeRange(1000, 1000 + millis);
        // The child is created without a parent and linked once the root exists, because the root
        // takes its children list when it is constructed.
        Frame method = new SimpleFrame(FrameId.valueOf(2), null,
                new Operation().type(OperationType.METHOD).label("CartController#show"), range, Collections.<Frame>emptyList());
        Operation http = new Operation().type(OperationType.HTTP).label("GET " + uri);
        // The uri goes into a "request" map as well as the label, with any ;jsessionid or ?query
        // parts kept as given.
        http.createMap("request").put("uri", uri);
        SimpleFrame root = new SimpleFrame(FrameId.valueOf(1), null, http, range, Arrays.asList(method));
        ((SimpleFrame) method).setParent(root);
        // The id joins uri and time, so traces built with different arguments get different ids.
        return new Trace(SERVER, ApplicationName.valueOf("localhost", "shop"), new Date(), TraceId.valueOf(uri + millis), root, null);
    }

    /** Scores the root or its child frame with a fixed score and names the end point after itself */
    private static EndPointAnalyzer analyzer(final String name, final int score, final boolean child) {
        // locateEndPoint(Trace) throws, so any path that calls it fails the test.
        return new EndPointAnalyzer() {
            public Frame getScoringFrame(Trace trace) {
                // With child set, the method frame below the root is scored; otherwise the root
                // itself is.
                return child ? trace.getRootFrame().getChildren().get(0) : trace.getRootFrame();
            }

            public int getScore(Frame frame, int depth) {
                return score;
            }

            public EndPointAnalysis locateEndPoint(Frame frame, int depth) {
                // Both the end-point name and label are the analyzer's name, with a fixed
                // /shop/cart uri and the frame's own range and operation.
                return new EndPointAnalysis(frame.getRange(), name, name, "/shop/cart", score, frame.getOperation());
            }

            public EndPointAnalysis locateEndPoint(Trace trace) {
                throw new UnsupportedOperationException();
            }

            public List<OperationType> getOperationTypes() {
                return Arrays.asList(OperationType.HTTP);
            }
        };
    }

    /**
     * Shorthand for a service with no external-resource analyzers.
     */
    private static TraceAnalysisService service(final boolean errors, EndPointAnalyzer... analyzers) {
        return service(errors, Collections.<ExternalResourceAnalyzer>emptyList(), analyzers);
    }

    private static TraceAnalysisService service(final boolean errors, Collection<ExternalResourceAnalyzer> externals, EndPointAnalyzer... analyzers) {
        // The default Napdex rule plus one for end points matching "Cart.*" with a 500 ms
        // threshold; the tag test relies on Cart end points getting the latter and all others the
        // former.
        final TraceTagRuleList rules = new TraceTagRuleList();
        rules.addRule(new NapdexTraceTagRule());
        rules.addRule(new NapdexTraceTagRule(1, "Cart.*", 500));
        TraceErrorAnalyzer errorAnalyzer = new TraceErrorAnalyzer() {
            public List<TraceError> locateErrors(Trace trace) {
                // The errors flag decides whether every trace gets the single error "boom" or
                // none.
                return errors ? Arrays.asList(new TraceError("boom")) : Collections.<TraceError>emptyList();
            }
        };
        TraceTagAnalyzer tagAnalyzer = new TraceTagAnalyzer() {
            public Set<TraceTag> locateTags(TraceTagRuleContext context) {
                return rules.findTags(context);
            }
        };
        // The highest-score analyzer chooses among the given end-point analyzers; the last
        // constructor argument is passed as null.
        return new TraceAnalysisService(new ServerResource(SERVER), new HighestScoreEndPointAnalyzer(analyzers),
                new MultiTraceErrorAnalyzer(errorAnalyzer), tagAnalyzer, new TopographyAnalysisService(externals), null);
    }

    /**
     * Groups commands by their exact runtime class, keeping production order within each list, so
     * get(0) and get(5) refer to the order the workflow emitted them.
     */
    private static Map<Class<?>, List<Command>> byClass(List<Command> commands) {
        Map<Class<?>, List<Command>> res = new HashMap<Class<?>, List<Command>>();
        for (Command c : commands) {
            if (!res.containsKey(c.getClass())) {
                res.put(c.getClass(), new ArrayList<Command>());
            }
            res.get(c.getClass()).add(c);
        }
        return res;
    }

    /** The descriptor's fields can only be set by reflection, as the JSON codec sets them */
    private static ExternalResourceDescriptor descriptor(Object... fieldValues) throws Exception {
        ExternalResourceDescriptor res = new ExternalResourceDescriptor();
        for (int i = 0; i < fieldValues.length; i += 2) {
            Field field = ExternalResourceDescriptor.class.getDeclaredField((String) fieldValues[i]);
            field.setAccessible(true);
            field.set(res, fieldValues[i + 1]);
        }
        return res;
    }

    @Test
    public void turnsAnUnfilteredTraceIntoTheCommandsOfEveryGenerator() throws Exception {
        // A plugin generator for method frames that emits one gauge point spanning the trace's
        // range, keyed by the end point.
        MetricsGenerator rows = new MetricsGenerator() {
            public OperationType getOperationType() {
                return OperationType.METHOD;
            }

            public Collection<MetricsBag> generateMetrics(Trace trace, ResourceKey endpointKey) {
                MetricsBag bag = new MetricsBag(endpointKey, trace.getRange());
                bag.add("rows:type=gauge", MetricsBag.PointType.GAUGE, DataPoint.dataPointFromRange(trace.getRange()));
                return Arrays.asList(bag);
            }
        };
        ExternalResourceAnalyzer stock = new ExternalResourceAnalyzer() {
            public Collection<? extends ExternalResourceDescriptor> locateExternalResourceName(Trace trace) {
                try {
                    // One external resource on the method frame: a stock HTTP service on port 80
                    // whose color gives source S1 and outgoing id O7.
                    return Arrays.asList(descriptor("frame", trace.getRootFrame().getChildren().get(0), "name", "/items", "type", "http",
                            "host", "stock", "port", 80, "label", "stock service", "color", "src=S1;out=O7"));
                } catch (Exception e) {
                    // The reflective helper's checked exceptions are rethrown unchecked, since the
                    // analyzer method declares none.
                    throw new IllegalStateException(e);
                }
            }
        };
        TraceAnalysisWorkflow workflow = new TraceAnalysisWorkflow(new AntPathTraceFilter(Arrays.asList("/static/**")),
                service(true, Arrays.asList(stock), analyzer("CartController#show", 10, true)),
                Arrays.asList(new StoreTraceCommandGenerator(), new SyncResourceCommandGenerator(), new SyncExternalResourceCommandGenerator(),
                        new SyncMetricDataTagCommandGenerator(), new ResponseTimeCommandGenerator(), new InvocationIncrementCommandGenerator(),
                        new ErrorIncrementCommandGenerator(), new TraceTagIncrementCommandGenerator(), new ColorCommandGenerator()),
                Arrays.asList(rows));

        // A filtered trace yields no commands at all.
        assertTrue(workflow.processTrace(trace("/static/logo.png", 10)).isEmpty());
        // patterns see the path without its parameters
        assertTrue(new AntPathTraceFilter(Arrays.asList("/x/**", "/shop/*")).filters(trace("/shop/cart;jsessionid=1?id=3", 1)));
        Trace trace = trace("/shop/cart;jsessionid=1?id=3", 100);
        // The incoming color header carries source S1 and incoming id I3, which the color command
        // then reports.
        trace.getRootFrame().getOperation().put("x-Insight-color", "src=S1;in=I3");
        Map<Class<?>, List<Command>> commands = byClass(workflow.processTrace(trace));

        // The service's single error reaches the stored trace.
        StoreTraceCommandV18 store = (StoreTraceCommandV18) commands.get(StoreTraceCommandV18.class).get(0);
        assertEquals(1, store.getErrors().size());
        // the analysis' five resources and the external one, whose key its frame keeps
        List<Command> syncs = commands.get(SyncResourceCommand.class);
        assertEquals(6, syncs.size());
        // get(5) relies on the external resource's sync coming after the five others.
        ResourceKey external = ((SyncResourceCommand) syncs.get(5)).getResource().getKey();
        assertEquals(external.getKey(), trace.getRootFrame().getChildren().get(0).getOperation().get("ResourceKey"));
        ColorCommand color = (ColorCommand) commands.get(ColorCommand.class).get(0);
        // The color command carries the incoming id I3, the root id S1 from the header, and the
        // external resource's outgoing id O7 paired with its key.
        assertEquals(Arrays.asList("I3", "S1", ExternalResourceColorPair.valueOf("O7", external)),
                     Arrays.asList(color.getInId(), color.getRootId(), color.getPairs().get(0)));
        assertEquals(5, commands.get(SyncMetricDataTagCommand.class).size());
        // Built from the same application, server and end-point name as the trace and analyzer, so
        // it matches the keys of the metric commands as a string.
        ResourceKey endPoint = ApplicationServerEndPointResource.makeKey(ApplicationName.valueOf("localhost", "shop"), SERVER,
                EndPointName.valueOf("CartController#show"));
        Map<String, Double> counts = new HashMap<String, Double>();
        // A key seen more than once keeps only its last value in this map.
        for (Command c : commands.get(UpdateMetricCommand.class)) {
            UpdateMetricCommand update = (UpdateMetricCommand) c;
            counts.put(update.getKey().toString(), update.getValue());
        }
        // One trace counts one invocation and, with the "boom" error, one error.
        assertEquals(Double.valueOf(1), counts.get(endPoint + ":" + Metrics.INVOCATION_COUNT));
        assertEquals(Double.valueOf(1), counts.get(endPoint + ":" + Metrics.ERROR_COUNT));
        // an error makes the trace frustrated, whatever its time
        assertEquals(Double.valueOf(1), counts.get(endPoint + ":" + NapdexTraceTagRule.FRUSTRATED_TAG.getMetricKey()));
        assertTrue(counts.containsKey(endPoint + ":" + Metrics.ENDPOINT_RESPONSE_TIME));
        // the external resource's frame counts its uses and times it; the plugin's generator adds its gauge
        assertEquals(Double.valueOf(1), counts.get(external + ":" + Metrics.INVOCATION_COUNT));
        assertEquals(2, commands.get(UpdateMetricDistributionCommand.class).size());
    }

    @Test
    public void picksTheEndPointWithTheHighestScoreFirstComeOnTies() {
        // Root scores 5 while child and late both score 20; child comes before late, so it wins
        // the tie.
        Trace trace = trace("/shop/cart", 10);
        TraceAnalysis analysis = service(false, analyzer("root", 5, false), analyzer("child", 20, true), analyzer("late", 20, false)).analyze(trace);
        assertEquals("child", analysis.getEndPoint().getEndPointName().getName());
        // Choosing the end point marks the scoring frame's operation with epSource set to true and
        // leaves the root's operation without the key.
        assertEquals(Boolean.TRUE, trace.getRootFrame().getChildren().get(0).getOperation().get("epSource"));
        assertFalse(trace.getRootFrame().getOperation().keySet().contains("epSource"));
    }

    @Test
    public void tagsByNapdexThresholdOfTheFirstMatchingEndPointRule() {
        // "Cart.*" end points: 500 ms threshold, frustrated from 2000 ms; the others: 0 ms, all frustrated
        String[][] cases = { { "CartController#show", "499", "satisfied" }, { "CartController#show", "500", "tolerated" },
                             { "CartController#show", "2000", "frustrated" }, { "OwnerController#show", "1", "frustrated" } };
        // Each case gets a fresh service without errors, so only the method frame's time decides
        // the tag; the message names the failing case's end point and time.
        for (String[] c : cases) {
            TraceAnalysis analysis = service(false, analyzer(c[0], 1, true)).analyze(trace("/x", Long.parseLong(c[1])));
            assertEquals(c[0] + " in " + c[1], Collections.singleton(TraceTag.valueOf(c[2])), analysis.getTraceTags());
        }
    }
}
