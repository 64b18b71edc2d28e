package com.velrerix.insight.resource;

import com.velrerix.insight.intercept.trace.TraceSource;

/**
 * Represents a {@link Resource} which has an associated "trace source".
 * The "trace source" is a textual value that allows distinguishing between
 * different sources of the trace itself. E.g., it is possible that the same
 * application+endpoint+trace id are produced both by a collector agent as
 * well as a web development agent (if a plain URL collector
 * is used for request/response processing instead of a SERVLET one)
 */
public interface TraceSourceAwareResource {
	/**
	 * Property name under which the trace source is kept; implementations are expected to read the
	 * value under this name.
	 */
	String TRACE_SOURCE="TraceSource";

	/**
	 * Returns {@link #TRACE_SOURCE} intercept property
	 * @return Associated source or null/empty if no info available
	 */
	TraceSource getTraceSource();
}
