package com.velrerix.metrics.collection;

import com.velrerix.insight.intercept.operation.Operation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Collects an operation at each {@link #collectionPoint()} of a subclass: it is entered before the
 * join point runs and exited when it returns or throws.
 */
@Aspect
public abstract class AbstractMetricCollectionAspect extends MetricCollectionAspectSupport {
    protected AbstractMetricCollectionAspect() {
        super();
    }

    /**
     * Subclasses supply the pointcut, and all three advices below bind to it.
     */
    @Pointcut
    public abstract void collectionPoint();

    protected abstract Operation createOperation(JoinPoint jp);

    /**
     * Entering comes before the join point runs, so the exit advice that follows closes the frame
     * opened here.
     */
    @Before("collectionPoint()")
    public void beforeCollectionPoint(JoinPoint jp) {
        getCollector().enter(createOperation(jp));
    }

    /**
     * For each join point only one of the two exit advices runs, so every enter has exactly one
     * exit.
     */
    @AfterReturning(pointcut = "collectionPoint()", returning = "returnValue")
    public void afterCollectionPointReturning(Object returnValue) {
        getCollector().exitNormal(returnValue);
    }

    @AfterThrowing(pointcut = "collectionPoint()", throwing = "error")
    public void afterCollectionPointThrowing(Throwable error) {
        getCollector().exitAbnormal(error);
    }
}
