/*
 * Checks that the probe aspects woven into the build report cube accesses to a
 * CCubeStatsCollector. A subclass of the collector first raises one probed read through
 * probedRead, then harvests, and records each access breakdown instead of processing it. The test
 * swaps this collector into the cube manager for one metric update and then restores the context's
 * collector bean in finally, so later tests see the usual one. It expects exactly one breakdown,
 * with one READ operation whose address is the very object passed to probedRead.
 */
package com.velrerix.insight.repo.metric.data.chronur;

import static com.velrerix.insight.repo.RepositoryJobsTest.NOW;
import static com.velrerix.insight.repo.RepositoryJobsTest.bean;
import static com.velrerix.insight.repo.RepositoryJobsTest.endPoint;
import static com.velrerix.insight.repo.RepositoryJobsTest.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velrerix.insight.metric.Metrics;
import com.velrerix.insight.metric.ResourceMetricKey;
import com.velrerix.insight.metric.data.command.v18.UpdateMetricCommand;
import com.velrerix.insight.repo.metric.capture.InsightCapture;
import com.velrerix.insight.repo.metric.capture.annotation.InsightProbe;
import com.velrerix.insight.repo.metric.data.chronur.stats.CCubeAccessBreakdown;
import com.velrerix.insight.repo.metric.data.chronur.stats.CCubeStatsCollector;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Self-measurement, with the repository and this test woven at build time (aspectj-maven-plugin)
 */
public class CubeSelfMeasurementTest {
    /** Stands for an enabled data store probe: the cube's own probes are switched off */
    @InsightProbe(name = InsightCCubeProbes.PROBE_INSIGHT_DATA_STORE_GET)
    static void probedRead(InsightCAddress addr) {
        // only the probe's event counts
    }

    @Test
    public void probeAspectsAroundTheCubeFeedTheStatsCollector() {
        InsightCCubeManager cubeMan = bean(InsightCCubeManager.class);
        InsightCCube cube = cubeMan.getCube();
        // Reads the counter invocation count at the all-members of the four other dimensions.
        final InsightCAddress read = new InsightCAddress(cube.getDataTypeMember(DataType.COUNTER), cube.getMetricMember(Metrics.INVOCATION_COUNT),
                cube.getAllServersMember(), cube.getAllApplicationsMember(), cube.getAllEndPointsMember(), cube.getAllExternalResourcesMember());
        final List<CCubeAccessBreakdown> harvested = new ArrayList<CCubeAccessBreakdown>();
        CCubeStatsCollector collector = new CCubeStatsCollector(bean(InsightCapture.class), bean(NanoTimeService.class)) {
            @Override
            public void harvestEvents() {
                // Raised before harvesting, so its event is among those harvested right after.
                probedRead(read);
                super.harvestEvents();
            }

            @Override
            protected void processAccess(CCubeAccessBreakdown bd) {
                harvested.add(bd);
            }
        };
        cubeMan.setStatsCollector(collector);
        try {
            // The update must leave no breakdown of its own, since exactly one is expected below.
            process(new UpdateMetricCommand(ResourceMetricKey.valueOf(endPoint("j7shop", "Cart#show"), Metrics.INVOCATION_COUNT),
                    TimeRange.milliTimeRange(NOW, NOW + 15000L), 1));
            collector.harvestEvents();
        } finally {
            cubeMan.setStatsCollector(bean(CCubeStatsCollector.class));
        }

        assertEquals(1, harvested.size());
        assertEquals(1, harvested.get(0).getOperations().size());
        // The probe is expected to pass on the argument object itself, hence assertSame.
        assertSame(read, harvested.get(0).getOperations().get(0).getAddress());
        assertEquals(InsightCCubeProbes.CubeOperationType.READ, harvested.get(0).getOperations().get(0).getType());
    }
}
