package com.velrerix.insight.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Repository;

/**
 * Marks an Insight repository component.
 * 
 *
 */
@Target({ElementType.TYPE}) /* on class definition only */
@Retention(RetentionPolicy.RUNTIME) /* so can be checked at run-time */
@Documented
@Repository
public @interface InsightRepository {

	/**
	 * @return Same as spring's @{@link Repository#value()}
	 */
	String value() default "";
}
