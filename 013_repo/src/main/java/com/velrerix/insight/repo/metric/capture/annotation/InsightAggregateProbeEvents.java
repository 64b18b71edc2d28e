package com.velrerix.insight.repo.metric.capture.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation that can be put on methods.  When the ajc aspectj compiler weaves code into
 * the point where the method executes, an aggregator will be created (the name is
 * specified in the annotation) and will start listening for the Probes that were
 * identified with the <code>@Source</code> annotations.  It will stop listening when
 * the method completes.
 * </p>
 */

@Target({ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface InsightAggregateProbeEvents
{
	/**
	 * Name the aggregator here
	 */
	String name();

	/**
	 * Identify the <code>Probe</code>, and which events you are interested in
	 */
	Source[] sources();

	/**
	 * If true, the aggregator's output will be cleared after the method returns.
	 */
	boolean clearOnStop() default false;
}
