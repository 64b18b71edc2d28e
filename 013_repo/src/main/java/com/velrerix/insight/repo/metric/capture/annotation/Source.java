package com.velrerix.insight.repo.metric.capture.annotation;

import com.velrerix.insight.repo.metric.capture.ProbeEventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This identifies an event exported by a Probe.  It is similar to the InsightProbe annotation
 * except it identifies an event.
 * </p>
 */

@Target({ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface Source
{
	/**
	 * Returns the name of the probe
	 */
	String probe();

	/**
	 * Identifies the event type that the Probe we're interested in generates.
	 */
	ProbeEventType[] events();
	
}
