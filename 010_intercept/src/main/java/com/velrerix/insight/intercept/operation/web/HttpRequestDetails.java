package com.velrerix.insight.intercept.operation.web;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable so it can be written together with the HttpOperationBean that holds it.
 */
public interface HttpRequestDetails extends Serializable{
	String getUri();

	String getMethod();

	String getProtocol();

	List<Header> getHeaders();

	String getQueryString();

	String getRemoteAddr();

	String getSessionId();

	String getLocale();
	/**
	 * 
	 * @return The <code>getUserPrincipal().toString()</code>  call result information  as obtained from
	 * the HttpServletRequest object or <code>null</code> if none available
	 */
	String getUserPrincipal();
	List<Parameter> getQueryParams();
	String getContextPath();
	String getServletName();
}
