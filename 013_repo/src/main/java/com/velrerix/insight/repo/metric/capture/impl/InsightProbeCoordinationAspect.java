package com.velrerix.insight.repo.metric.capture.impl;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;

/**
 * Force an order upon both the probe and aggregate probe aspect. i.e. The aggregate
 * probe aspect should handle before advice, THEN the probe should handle its before advice.
 * 
 */
@Aspect
@DeclarePrecedence("InsightAggregateProbeEventsAspect, InsightProbeAspect")
public class InsightProbeCoordinationAspect {

}
