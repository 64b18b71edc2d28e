package com.velrerix.insight.intercept.endpoint;

import com.velrerix.insight.util.time.TimeRange;

/**
 * Result of EndPointAnalyzer.locateEndPoint. Fields mirror the resource key, label, example and
 * score that AnnotatedMethodOperation carries, plus a response time range. All are final and set
 * only in the constructor.
 */
public class EndPointAnalysis {
    private final TimeRange responseTime;
    private final String resourceKey;
    private final String resourceLabel;
    private final String example;
    private final int score;

    public EndPointAnalysis(TimeRange responseTime, String resourceKey, String resourceLabel, String example, int score ){
        this.responseTime = responseTime;
        this.resourceKey = resourceKey;
        this.resourceLabel = resourceLabel;
        this.example = example;
        this.score = score;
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
}
