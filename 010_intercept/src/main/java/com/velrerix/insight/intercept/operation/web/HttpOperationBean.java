/*
 * A mutable HTTP operation bean whose label, request and response details are set independently
 * after construction. The path is read through from the request's URI, so getPath needs request
 * details set first.
 */
package com.velrerix.insight.intercept.operation.web;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;

public class HttpOperationBean extends Operation implements HttpOperation{
    private static final long serialVersionUID = 1407878374289889381L;
    private String label;
	private HttpRequestDetails request;
	private HttpResponseDetails response;
	
	public HttpOperationBean() {
	}

	public HttpOperationBean(String label) {
		this.label=label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public String getPath() {
		// Throws NullPointerException if request details were never set or were set to null.
		return request.getUri();
	}

	public String getLabel() {
		return label;
	}

	public void setRequestDetails(HttpRequestDetails r) {
		this.request=r;
	}

	@Override
	public HttpRequestDetails getRequestDetails() {
		return request;
	}

	public void setResponseDetails(HttpResponseDetails r) {
		response=r;
	}

	@Override
	public HttpResponseDetails getResponseDetails() {
		return response;
	}

	@Override
	public OperationType getType() {
		return OperationType.HTTP;
	}
}
