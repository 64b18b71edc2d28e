package com.velrerix.insight.bootstrap.generic.body;

import javax.servlet.http.HttpServletResponse;

/**
 * Records a response body, whose text depends on the response's character encoding when it is
 * read.
 */
public interface ResponseBodyWrapper extends BodyWrapper {
    /**
     * @return the recorded body decoded with the response's character encoding
     */
    String getInsightContent(HttpServletResponse response);
}
