package com.velrerix.insight.bootstrap.generic.request;

import com.velrerix.insight.intercept.operation.OperationList;

import javax.servlet.http.HttpServletResponse;

/**
 * Reads the details of the response it is given, which the servlet API does not expose
 */
public interface HttpResponseDetails {
    /**
     * The instance is read by the getters until clearResponseInstance() drops it.
     */
    void setResponseInstance(HttpServletResponse response);

    void clearResponseInstance();

    int getStatusCode();

    String getStatusMessage();

    /**
     * @return the number of body bytes written
     */
    long getContentLength();

    /**
     * Adds a name/value pair to the list for each response header
     * @return the given list
     */
    OperationList fillInResponseHeaders(OperationList headers);
}
