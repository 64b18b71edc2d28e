package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.trace.TraceInterface;

/**
 * Implementations of this interface must decide whether 
 * a trace is to be sent to the application server.
 *
 */
public interface TraceFilter {
	/**
	 * A pass-thru filter that accepts all traces
	 */
	TraceFilter ACCEPTING_FILTER=new TraceFilter() {
			// Never filters, so inside a composite list the result is left to the other filters.
			@Override
			public boolean filters(TraceInterface traceAccess) {
				return false;
			}
		};

	/**
	 * @param traceAccess A {@link TraceInterface} instance
	 * @return <code>true</code> if trace is filtered out, <code>false</code> if
	 * allowed for further processing
	 */
	boolean filters(TraceInterface traceAccess);
}
