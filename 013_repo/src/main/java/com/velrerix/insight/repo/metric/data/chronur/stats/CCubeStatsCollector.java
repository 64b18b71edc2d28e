/*
 * Gathers, on demand, the cube accesses that probes recorded in the current capture context and
 * reports them as one timestamped breakdown. harvestEvents looks up the access aggregator by its
 * fixed key, walks its events, and feeds each address argument into a builder stamped with the
 * current nano time. The finished breakdown then goes to processAccess, which here only logs the
 * operation count at debug level and can be overridden by a subclass.
 */
package com.velrerix.insight.repo.metric.data.chronur.stats;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.capture.HasSignature;
import com.velrerix.insight.repo.metric.capture.InsightCapture;
import com.velrerix.insight.repo.metric.capture.ProbeEvent;
import com.velrerix.insight.repo.metric.capture.ProbeEventAggregator;
import com.velrerix.insight.repo.metric.data.chronur.InsightCAddress;
import com.velrerix.insight.repo.metric.data.chronur.InsightCCubeProbes;
import com.velrerix.insight.util.time.NanoTimeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects C Cube access breakdowns
 */
@InsightComponent
public class CCubeStatsCollector {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final InsightCapture capture;
	private final NanoTimeService timeSvc;

	@Autowired
	public CCubeStatsCollector (InsightCapture insightCapture, NanoTimeService time) {
		capture = insightCapture;
		timeSvc = time;
	}
	
	/**
	 * Turns the cube accesses that the woven probes reported to the running access aggregator of
	 * this thread into a breakdown; nothing is harvested when no aspect started that aggregator.
	 */
	public void harvestEvents () {
		ProbeEventAggregator agg = capture.getContext().getEventAggregator(InsightCCubeProbes.INSIGHT_CCUBE_MANAGER_ACCESS_AGGREGATOR);
		// A stopped aggregator ends the harvest at once, so no breakdown is built or processed.
		if (agg.isStopped()) {
			return;
		}
		// One timestamp, taken at harvest time, covers every operation; the events' own times are
		// not kept.
		CCubeAccessBreakdownBuilder builder = new CCubeAccessBreakdownBuilder(timeSvc.nowNanoTime());
		for (ProbeEvent event : agg.getEvents()) {
			// Only events that carry call arguments can name an address; all others are skipped.
			if (!(event instanceof HasSignature)) {
				continue;
			}
			for (Object arg : ((HasSignature) event).getArgs()) {
				if (arg instanceof InsightCAddress) {
					// Each address argument adds its own operation, typed from the probe's name:
					// an event whose arguments hold two addresses gives two operations, and one
					// with none gives none.
					builder.addOperation((InsightCAddress) arg, InsightCCubeProbes.getOperationType(event.getProbe().getName()));
				}
			}
		}
		processAccess(builder.build());
	}
	
	protected void processAccess (CCubeAccessBreakdown bd) {
		if (log.isDebugEnabled()) {
			log.debug("Captured operations: " + bd.getOperations().size());
		}
	}
}
