package com.velrerix.insight.repo.metric.capture.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation used to define where probes should be placed as the code is instrumented 
 *AspectJ when processing our libraries.
 * </p>
 */

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface InsightProbe
{
	/** Identifies the Probe with a name other than our default.  Note:  this will only
	 * work if the <code>@InsightProbe</code> annotation appears at the method level.
	 */
	String name() default UNSET_NAME;
	
	/** If <code>true</code> then the Probe will run.  Otherwise it won't */ 
	boolean enabled() default true;
	
	// Sentinel default for name(). InsightProbeAspect compares against this exact text, so a name
	// equal to it falls back to the declaring type plus method name.
	static final String UNSET_NAME="<the InsightProbe() has not assigned a name=>";
	
}
