package com.velrerix.insight.bootstrap.generic.body;

/**
 * A request or response that keeps the wrapper recording its body.
 */
public interface BodyHolder {
    /**
     * Each holder keeps one wrapper through this pair, and the body accessors below report on what
     * that wrapper recorded.
     */
    BodyWrapper getInsightBodyWrapper();

    void setInsightBodyWrapper(BodyWrapper wrapper);

    /**
     * @return the recorded body - null if none was recorded
     */
    String getInsightBodyContent();

    /**
     * @return the size of the body seen so far - -1 if none was recorded
     */
    int getInsightTotalBytes();

    /**
     * Drops the recorded body
     */
    void insightReset();
}
