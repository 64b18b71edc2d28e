package com.velrerix.insight.repo.metric.data.chronur;

import com.velrerix.insight.util.time.SystemNanoTimeService;

/** 
 * Insight's time service, providing the current time from the system clock.
 */
public class InsightChronurTime extends SystemNanoTimeService {
}
