package com.velrerix.insight.repo.metric.data.chronur.stats;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.metric.capture.InsightCapture;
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
	
	public void harvestEvents () {
		
	}
	
	/**
	 * Only logs the operation count, and only when debug is enabled, so the size() call is skipped
	 * otherwise.
	 */
	protected void processAccess (CCubeAccessBreakdown bd) {
		if (log.isDebugEnabled()) {
			log.debug("Captured operations: " + bd.getOperations().size());
		}
	}
}
