package com.velrerix.insight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an end point, readable at runtime
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InsightEndPoint {
    /**
     * Label of this EndPoint
     */
    String label() default "<default>";

    /**
     * Comment describing this EndPoint
     */
    String comment() default "<default>";

    /**
     * Example for this EndPoint
     */
    String example() default "<default>";

    /**
     * Get score for associated end point
     */
     int score() default Integer.MAX_VALUE;

}
