package com.velrerix.metrics.collection;

import com.velrerix.insight.collection.OperationCollector;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.SourceLocation;

/**
 * Base of the aspects that collect operations for metrics: they hand them to their
 * {@link OperationCollector}.
 */
public abstract class MetricCollectionAspectSupport {
    /**
     * One collector per aspect instance, created with it and shared by all of its advices.
     */
    private final OperationCollector collector = new OperationCollector();

    protected MetricCollectionAspectSupport() {
        super();
    }

    public OperationCollector getCollector() {
        return collector;
    }

    /**
     * @return The method of the join point and the line where it is - 0 if not known
     */
    public SourceCodeLocation getSourceCodeLocation(JoinPoint jp) {
        // AspectJ may give no source location for a join point, so the line then falls back to 0.
        SourceLocation location = jp.getSourceLocation();
        return new SourceCodeLocation(jp.getSignature().getDeclaringTypeName(), jp.getSignature().getName(),
                (location == null) ? 0 : location.getLine());
    }
}
