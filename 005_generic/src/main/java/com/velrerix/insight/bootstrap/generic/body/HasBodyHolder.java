package com.velrerix.insight.bootstrap.generic.body;

/**
 * A body stream, reader or writer that points at the holder of the body it carries.
 */
public interface HasBodyHolder {
    BodyHolder getInsightBodyHolder();

    /**
     * One holder per stream, reader or writer, so everything it carries is recorded for that
     * request or response.
     */
    void setInsightBodyHolder(BodyHolder holder);
}
