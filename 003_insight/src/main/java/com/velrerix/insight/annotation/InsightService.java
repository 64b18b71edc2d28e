package com.velrerix.insight.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

/**
 * Marks an Insight "service" component.
 * 
 *
 */
@Target({ElementType.TYPE}) /* on class definition only */
@Retention(RetentionPolicy.RUNTIME) /* so can be checked at run-time */
@Documented
@Service
public @interface InsightService {

	/**
	 * @return Same as spring's @{@link Service#value()}
	 */
	String value() default "";
}
