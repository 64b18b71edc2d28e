/*
 * Adapts a Tomcat catalina Response to the generic HttpResponseDetails view. setResponseInstance
 * casts and stores the servlet response, and the getters read status, message, size and headers
 * from that stored object. clearResponseInstance drops it. Every getter needs a prior
 * setResponseInstance call: on an unset or cleared instance they fail with a NullPointerException.
 * The content length comes from invoking, by reflection, the Method given to the constructor.
 */
package com.velrerix.insight.bootstrap.tomcat;

import com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails;
import com.velrerix.insight.intercept.operation.OperationList;
import com.velrerix.insight.intercept.operation.OperationUtils;
import com.velrerix.insight.util.ReflectionUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Response;
import org.apache.tomcat.util.http.MimeHeaders;

public class TomcatHttpResponseDetails implements HttpResponseDetails {
    /**
     * Invoked on the stored response by getContentLength; its return value must be a Number, and a
     * null return fails in longValue.
     */
    private final Method responseSizeMethod;
    private Response response;

    public TomcatHttpResponseDetails(Method rspSizeMethod) {
        responseSizeMethod = rspSizeMethod;
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#setResponseInstance(javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void setResponseInstance(HttpServletResponse rsp) {
        // A response that is not a catalina Response fails here with ClassCastException, before
        // any state is kept.
        response = (Response) rsp;
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#clearResponseInstance()
     */
    @Override
    public void clearResponseInstance() {
        if (response != null) {
            response = null;
        }
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return response.getStatus();
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#getStatusMessage()
     */
    @Override
    public String getStatusMessage() {
        return response.getMessage();
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#getContentLength()
     */
    @Override
    public long getContentLength() {
        // Works for any numeric return type (int or long), because the result is widened through
        // Number.
        Number size = (Number) ReflectionUtils.invokeMethod(responseSizeMethod, response);
        return size.longValue();
    }
    /*
     * @see com.velrerix.insight.bootstrap.generic.request.HttpResponseDetails#fillInResponseHeaders(com.velrerix.insight.intercept.operation.OperationList)
     */
    @Override
    public OperationList fillInResponseHeaders(OperationList headers) {
        // Headers come from the underlying coyote response's MimeHeaders. Each indexed name/value
        // pair is added in storage order, so a repeated header name leads to one addNameValuePair
        // call per occurrence.
        MimeHeaders rawHeaders=response.getCoyoteResponse().getMimeHeaders();
        for(int i=0;i<rawHeaders.size();i++){
            String name=rawHeaders.getName(i).getString();
            String value=rawHeaders.getValue(i).getString();
            OperationUtils.addNameValuePair(headers, name, value);
        }
        return headers;
    }
}
