/*
 * Base for generators that turn a trace's frames of one operation type into metric bags, one bag
 * per frame. The two-argument generateMetrics walks the frame tree to gather the matching frames.
 * The three-argument form then turns each frame that has a stored resource key into a bag holding
 * an invocation count point and a response time point. Frames without the key yield nothing.
 */
package com.velrerix.insight.intercept.metrics;

import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Counts each use of an external resource by a frame of its operation type and records
 * its response time, against the resource whose key the topography analysis stored on
 * the frame's operation ({@value #RESOURCE_KEY}). Generates no endpoint metrics.
 */
public abstract class AbstractExternalResourceMetricsGenerator implements ExternalResourceMetricsGenerator {
    private static final String RESOURCE_KEY = "ResourceKey";
    /**
     * Metric keys in the name:type=kind form that MetricsBag.add expects.
     */
    private static final String INVOCATION_COUNT = "invocationCount:type=counter",
                               RESPONSE_TIME = "endPointResponseTime:type=response_time";

    private final OperationType operationType;

    protected AbstractExternalResourceMetricsGenerator(OperationType type) {
        operationType = type;
    }

    @Override
    public OperationType getOperationType() {
        return operationType;
    }

    /**
     * Uses all the trace's frames of the operation type
     */
    @Override
    public Collection<MetricsBag> generateMetrics(Trace trace, ResourceKey endpointKey) {
        List<Frame> frames = new ArrayList<Frame>();
        // The walk is depth-first with each parent before its children, so the bags come out in
        // that order.
        collectFrames(trace.getRootFrame(), frames);
        return generateMetrics(trace, endpointKey, frames);
    }

    @Override
    public Collection<MetricsBag> generateMetrics(Trace trace, ResourceKey endpointKey, Collection<Frame> externalFrames) {
        // Sized for one bag per frame; frames that lack a key give fewer bags, and an empty input
        // gives an empty list.
        List<MetricsBag> bags = new ArrayList<MetricsBag>(externalFrames.size());
        for (Frame frame : externalFrames) {
            String key = frame.getOperation().get(RESOURCE_KEY, String.class);
            if (key == null) {
                continue;
            }

            TimeRange range = frame.getRange();
            MetricsBag bag = new MetricsBag(ResourceKey.valueOf(key), range);
            // One counter point of 1.0 at the frame's start: a frame running from time 100 to 150
            // gives the point (100, 1.0), so summing the points counts the calls.
            bag.add(INVOCATION_COUNT, MetricsBag.PointType.COUNTER, new DataPoint(range.getStartTime(), 1.0d));
            bag.add(RESPONSE_TIME, MetricsBag.PointType.GAUGE, DataPoint.dataPointFromRange(range));
            bags.add(bag);
        }

        return bags;
    }

    @Override
    public boolean isGeneratingEndpointMetrics() {
        return false;
    }

    @Override
    public Collection<MetricsBag> generateEndpointMetrics(Trace trace, ResourceKey endpointKey) {
        return Collections.emptyList();
    }

    private void collectFrames(Frame frame, List<Frame> frames) {
        // The type is compared with equals called on the stored value, so the type given to the
        // constructor must not be null once a trace is walked.
        if (operationType.equals(frame.getOperation().getType())) {
            frames.add(frame);
        }

        for (Frame child : frame.getChildren()) {
            collectFrames(child, frames);
        }
    }
}
