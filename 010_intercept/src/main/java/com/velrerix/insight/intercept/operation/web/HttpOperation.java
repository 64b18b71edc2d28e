package com.velrerix.insight.intercept.operation.web;

import com.velrerix.insight.intercept.operation.PathBasedOperation;

/**
 * An operation that represents an HTTP request
 */
public interface HttpOperation extends PathBasedOperation {
	HttpRequestDetails getRequestDetails();

	HttpResponseDetails getResponseDetails();

	/**
	 * Redeclared from PathBasedOperation; HttpOperationBean returns the request URI.
	 */
	String getPath();
}
