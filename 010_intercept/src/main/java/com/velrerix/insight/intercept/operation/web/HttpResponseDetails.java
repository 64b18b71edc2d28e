package com.velrerix.insight.intercept.operation.web;

import java.io.Serializable;
import java.util.List;

/**
 * Details about the HTTP response returned by the server
 */
public interface HttpResponseDetails extends Serializable {
    /**
     * Serializable so it is written together with the operation holding it.
     */
    List<Header> getHeaders();

    int getStatusCode();
    
    String getReasonPhrase();

    /**
     * @return Returns the number of bytes actually returned
     */
    long getContentCount();
}
