/*
 * Result of locating an end point in a trace, as an EndPointAnalyzer returns it: response time,
 * resource key and label, an example and a score. It is serializable, but the operation it was
 * found on is transient, so only the measurement travels and a deserialized copy reads that
 * operation back as null.
 */
package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Serializable;

public class EndPointAnalysis implements Serializable {
    private static final long serialVersionUID = -5016393616446802231L;
    private final TimeRange responseTime;
    private final String resourceKey;
    private final String resourceLabel;
    private final String example;
    private final int score;
    /**
     * The operation of the analyzed trace that the end point was found on; not sent on with the analysis.
     */
    private transient Operation sourceOperation;

    /**
     * Built this way, the analysis has no source operation, and getSourceOperation returns null.
     */
    public EndPointAnalysis(TimeRange responseTime, String resourceKey, String resourceLabel, String example, int score ){
        this.responseTime = responseTime;
        this.resourceKey = resourceKey;
        this.resourceLabel = resourceLabel;
        this.example = example;
        this.score = score;
    }

    /**
     * @param resourceKey the end point's name
     */
    public EndPointAnalysis(TimeRange responseTime, String resourceKey, String resourceLabel, String example, int score, Operation sourceOperation) {
        // Delegates to the five-argument constructor, then keeps the operation, which is dropped
        // if the analysis is serialized.
        this(responseTime, resourceKey, resourceLabel, example, score);
        this.sourceOperation = sourceOperation;
    }
    
    public String getResourceKey() {
        return resourceKey;
    }

    public String getResourceLabel() {
        return resourceLabel;
    }

    public TimeRange getResponseTime() {
        return responseTime;
    }

    public String getExample() {
        return example;
    }

    public int getScore(){
        return score;
    }

    /**
     * Derives the name from resourceKey on each call, so the key doubles as the end point's
     * identity.
     */
    public EndPointName getEndPointName() {
        return EndPointName.valueOf(resourceKey);
    }

    public Operation getSourceOperation() {
        return sourceOperation;
    }
}
