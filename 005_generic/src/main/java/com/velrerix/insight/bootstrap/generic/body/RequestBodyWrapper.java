package com.velrerix.insight.bootstrap.generic.body;

import javax.servlet.http.HttpServletRequest;

/**
 * Records a request body, whose text depends on the request's character encoding when it is read.
 */
public interface RequestBodyWrapper extends BodyWrapper {
    /**
     * @return the recorded body decoded with the request's character encoding
     */
    String getInsightContent(HttpServletRequest request);
}
