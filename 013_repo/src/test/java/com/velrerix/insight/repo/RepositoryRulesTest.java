/*
 * Checks the rules that the repository's jobs rest on, using NOW, SERVER, bean lookup, command
 * processing and trace builders shared from RepositoryJobsTest. The tests cover metric cells
 * rolling up in time and from end points to the server, choosing and applying time-range
 * splitters, purging expired traces and resources, the random old-key finder, resource sync
 * creating its dependencies, and tag rule precedence. Each test uses its own application names or
 * ids (r1, r3, r4, r5 and r7 prefixes), and queries filter by those names, so data written by one
 * test does not show in another's checks.
 */
package com.velrerix.insight.repo;

import static com.velrerix.insight.repo.RepositoryJobsTest.NOW;
import static com.velrerix.insight.repo.RepositoryJobsTest.SERVER;
import static com.velrerix.insight.repo.RepositoryJobsTest.bean;
import static com.velrerix.insight.repo.RepositoryJobsTest.endPoint;
import static com.velrerix.insight.repo.RepositoryJobsTest.process;
import static com.velrerix.insight.repo.RepositoryJobsTest.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.repo.chronur.ccube.SimpleCAddress;
import com.velrerix.insight.repo.chronur.ccube.memory.MemoryCMember;
import com.velrerix.insight.repo.metric.MetricDataRepo;
import com.velrerix.insight.repo.metric.data.chronur.FrozenRollUpStructureFactory;
import com.velrerix.insight.repo.metric.data.chronur.TimeRangeSplitterFactory;
import com.velrerix.insight.repo.metric.data.counter.CounterMetricDataAdapter;
import com.velrerix.insight.repo.purge.PurgeService;
import com.velrerix.insight.repo.resource.ResourceQuery;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.repo.trace.TraceReportService;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.repo.trace.persist.RandomOldTraceRegionKeyFinder;
import com.velrerix.insight.repo.trace.persist.TraceRegionKey;
import com.velrerix.insight.repo.trace.tag.TraceTagRuleRepo;
import com.velrerix.insight.resource.ApplicationResource;
import com.velrerix.insight.resource.ApplicationServerEndPointResource;
import com.velrerix.insight.resource.ApplicationServerResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.ResourceType;
import com.velrerix.insight.resource.command.SyncResourceCommand;
import com.velrerix.insight.trace.TraceReport;
import com.velrerix.insight.trace.tag.NapdexTraceTagRule;
import com.velrerix.insight.trace.tag.TraceTag;
import com.velrerix.insight.trace.tag.TraceTagRuleContext;
import com.velrerix.insight.trace.tag.TraceTagRuleList;
import com.velrerix.insight.util.time.FuzzyTimeRange;
import com.velrerix.insight.util.time.Granularity;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The rules the repository's jobs rest on
 */
public class RepositoryRulesTest {
    static long alignedMillis(long millis, Granularity gran) {
        // Moves millis to the start of its granularity cell through Time.alignDownToGranularity.
        return Time.inMillis(millis).alignDownToGranularity(gran).getMillis();
    }

    @Test
    public void cubeRollsCollectedCellsUpIntoCoarserTimeCellsAndOverEndPoints() {
        // Aligning ten minutes before NOW makes the whole four-minute cell from start end at least
        // six minutes in the past.
        long start = alignedMillis(NOW - 600000L, Granularity.inMinutes(4));
        ResourceMetricKey cart = ResourceMetricKey.valueOf(endPoint("r1shop", "Cart#show"), Metrics.INVOCATION_COUNT);
        // Sixteen consecutive 15-second slices cover exactly 240000 ms, and the slice at index i
        // counts i + 1, so the counts run from 1 to 16.
        for (int i = 0; i < 16; i++) {
            process(new UpdateMetricCommand(cart, TimeRange.milliTimeRange(start + i * 15000L, start + (i + 1) * 15000L), i + 1));
        }
        // A second end point of the same application gets 100 in the first slice only; it feeds
        // the server total below.
        process(new UpdateMetricCommand(ResourceMetricKey.valueOf(endPoint("r1shop", "Cart#list"), Metrics.INVOCATION_COUNT),
                TimeRange.milliTimeRange(start, start + 15000L), 100));
        TimeRange fourMinutes = TimeRange.milliTimeRange(start, start + 240000L);
        CounterMetricDataAdapter counter = (CounterMetricDataAdapter) bean(MetricDataRepo.class).findMetricData(cart);

        // 1 + 2 + … + 16 = 16 × 17 / 2 = 136.
        assertEquals(136d, counter.getValueRepresenting(fourMinutes), 0d);
        // Each one-minute segment sums four slices: 1 to 4 gives 10, 5 to 8 gives 26, 9 to 12
        // gives 42, and 13 to 16 gives 58.
        assertEquals(Arrays.asList(10d, 26d, 42d, 58d),
                counter.getSegmentedValues(fourMinutes, 4).stream().map(CounterMetricValue::getValue).collect(Collectors.toList()));
        ResourceMetricKey app = ResourceMetricKey.valueOf(ApplicationServerResource.makeKey(ApplicationName.valueOf("localhost", "r1shop"), SERVER),
                Metrics.INVOCATION_COUNT);
        // The server-level count for r1shop adds both end points: 136 + 100 = 236.
        assertEquals(236d, bean(MetricDataRepo.class).createOrGetMetricData(app).getValueRepresenting(fourMinutes), 0d);
        // Members "ab" and "c" must not give the same key as "a" and "bc", so the address key must
        // be more than a plain joining of member names.
        assertNotEquals(new SimpleCAddress(new MemoryCMember(() -> "ab", null), new MemoryCMember(() -> "c", null)).getKey(),
                new SimpleCAddress(new MemoryCMember(() -> "a", null), new MemoryCMember(() -> "bc", null)).getKey());
    }

    @Test
    public void splitsRangesIntoTheCoarsestCellsThatStillGiveTheSegments() {
        TimeRangeSplitterFactory splitters = bean(TimeRangeSplitterFactory.class);
        long start = alignedMillis(NOW - 600000L, Granularity.inMinutes(4));
        // The hour ends at the aligned start, so it lies wholly in the past.
        TimeRange hour = TimeRange.milliTimeRange(start - 3600000L, start);
        // 12 segments of an hour need 5 minute cells: the 4 minute layer is the coarsest below that
        assertEquals(Granularity.inMinutes(4), splitters.findSmallestUsableLayer(bean(FrozenRollUpStructureFactory.class).getStructure(),
                new FuzzyTimeRange(hour, hour), 12).getGranularity());
        // A single four-minute cell split into 4 segments is expected to come out as four
        // one-minute ranges beginning at start + i × 60000.
        TimeRange cell = TimeRange.milliTimeRange(start, start + 240000L);
        assertEquals(IntStream.range(0, 4).mapToObj(i -> TimeRange.milliTimeRange(start + i * 60000L, start + (i + 1) * 60000L))
                .collect(Collectors.toList()), splitters.makeSplitter(bean(FrozenRollUpStructureFactory.class).getStructure(),
                new FuzzyTimeRange(cell, cell), 4).split(Arrays.asList(cell)));
    }

    @Test
    public void expiredPurgeRemovesOnlyTracesPastTheExpiryAndResourcesWithoutTraces() {
        // Eight days before NOW; the test expects this to be past expiry and NOW not.
        long old = NOW - Time.inDays(8).getMillis();
        // One report carries two 10 ms traces for two separate applications, so purging one leaves
        // the other application's resources in place.
        bean(TraceReportService.class).processReport(new TraceReport(SERVER, Arrays.<Trace>asList(
                trace("r3-old", SERVER, "r3old", "Cart#show", old, 10), trace("r3-new", SERVER, "r3new", "Cart#show", NOW, 10))));
        bean(PurgeService.class).purgeExpiredData();

        assertNull(bean(TraceRepo.class).findTrace(TraceId.valueOf("r3-old")));
        assertNotNull(bean(TraceRepo.class).findTrace(TraceId.valueOf("r3-new")));
        // The old application's end point goes because it no longer has any trace, while the new
        // application's end point and server resource stay.
        assertNull(bean(ResourceRepo.class).findResource(endPoint("r3old", "Cart#show")));
        assertNotNull(bean(ResourceRepo.class).findResource(endPoint("r3new", "Cart#show")));
        assertNotNull(bean(ResourceRepo.class).findResource(ApplicationServerResource.makeKey(ApplicationName.valueOf("localhost", "r3new"), SERVER)));
    }

    @Test
    public void theMemoryPurgeFindsAsManyTracesAsAskedEvenWhenFewAreLeft() {
        // 100 keys with distinct ids, at times NOW to NOW + 99.
        List<TraceRegionKey> keys = IntStream.range(0, 100).mapToObj(i -> new TraceRegionKey(TraceId.valueOf("r7-" + i), Time.inMillis(NOW + i)))
                .collect(Collectors.toList());
        // Asking for 99 of 100 keys leaves one unpicked by the end; a set size of 99 proves the
        // finder returned 99 distinct keys with no repeats.
        assertEquals(99, new HashSet<>(new RandomOldTraceRegionKeyFinder().find(keys, 99)).size());
    }

    @Test
    public void syncingAResourceCreatesWhatItDependsOnAndKeepsTheirLabels() {
        ApplicationName app = ApplicationName.valueOf("localhost", "r4shop");
        // Only the application (labelled "The shop") and one server end point are synced, in that
        // order.
        process(new SyncResourceCommand(new ApplicationResource(app.makeKey(), "The shop")),
                new SyncResourceCommand(new ApplicationServerEndPointResource(app, SERVER, EndPointName.valueOf("Cart#show"))));
        ResourceRepo repo = bean(ResourceRepo.class);

        // Two of the four expected types were never synced directly, so syncing the server end
        // point must create the application server and the application end point.
        assertEquals(EnumSet.of(ResourceType.APPLICATION, ResourceType.APPLICATION_SERVER, ResourceType.APPLICATION_END_POINT,
                ResourceType.APPLICATION_SERVER_END_POINT), repo.findResources(new ResourceQuery().requireApplication(app)).stream()
                .map(Resource::getType).collect(Collectors.toSet()));
        assertNotNull(repo.findResource(SERVER.makeKey()));
        // The later sync of a dependent resource must not overwrite the label given when the
        // application was synced.
        assertEquals("The shop", repo.findResource(app.makeKey()).getLabel());
    }

    @Test
    public void theFirstMatchingRuleByPrecedenceTagsATrace() {
        TraceTagRuleList rules = new TraceTagRuleList();
        // Report#export matches all three patterns, Report#view the first two, and Cart#show only
        // ".*". The expected tags show that among matching rules the one with the larger first
        // number decides: 5000 for export, 50 for view, and 200 for Cart#show.
        rules.addRule(new NapdexTraceTagRule(0, ".*", 200));
        rules.addRule(new NapdexTraceTagRule(1, ".*Report#.*", 50));
        rules.addRule(new NapdexTraceTagRule(2, ".*#export", 5000));
        TraceTagRuleRepo repo = bean(TraceTagRuleRepo.class);
        // The rule list is loaded into the repository before findTags reads it.
        repo.syncRuleList(rules);

        assertEquals(Collections.singleton(NapdexTraceTagRule.SATISFIED_TAG), tags(repo, "Report#export"));
        assertEquals(Collections.singleton(NapdexTraceTagRule.FRUSTRATED_TAG), tags(repo, "Report#view"));
        assertEquals(Collections.singleton(NapdexTraceTagRule.TOLERATED_TAG), tags(repo, "Cart#show"));
    }

    /** The tags of a 500 ms request to the end point */
    static Set<TraceTag> tags(TraceTagRuleRepo repo, String endPoint) {
        // Every call builds a trace with the same id and a 500 ms duration, so only the end point
        // differs between the three checks.
        Trace trace = trace("r5", SERVER, "r5shop", endPoint, NOW, 500);
        return repo.findTags(new TraceTagRuleContext(trace,
                new ApplicationServerEndPointResource(ApplicationName.valueOf("localhost", "r5shop"), SERVER, EndPointName.valueOf(endPoint)), false));
    }
}
