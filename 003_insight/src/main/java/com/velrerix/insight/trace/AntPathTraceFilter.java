package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationMap;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.util.SpeedyAntPathMatcher;
import com.velrerix.insight.util.StringUtil;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filters a trace when the root frame's request uri, cut at the first '?' or ';', matches any of
 * the configured Ant patterns.
 */
public class AntPathTraceFilter implements TraceFilter {
	private final Log log=LogFactory.getLog(getClass());

	public static final String PATH_DELIMITERS="?;";
	private final SpeedyAntPathMatcher matcher=new SpeedyAntPathMatcher();
	public AntPathTraceFilter (Collection<String> patterns) {
		// Cleared first so only the patterns passed here take part in matching.
		matcher.clearPatterns();
		for (String pattern : patterns) {
			matcher.addPattern(pattern);
		}
	}

	/*
	 * @see com.velrerix.insight.trace.TraceFilter#filters(com.velrerix.insight.intercept.trace.TraceInterface)
	 */
	@Override
	public boolean filters(TraceInterface traceAccess)
	{
		Trace trace=traceAccess.asTrace();
		Frame rootFrame=trace.getRootFrame();
		Operation op=rootFrame.getOperation();
		OperationMap details=op.get("request", OperationMap.class);
		// A trace with no request map, or with an empty uri, is never filtered by this class.
		if (details == null)
			return false;

		String	path=details.get("uri", String.class);
		if (StringUtil.isEmpty(path))
			return false;
		
		if (pathMatchesPatterns(path)) {
			if (log.isDebugEnabled()) {
				log.debug("Frame " + op.getLabel() + " with path " + path + " filtered");
			}

			return true;
		}

		return false;
	}

	/**
	 * Tests to see whether the given request path matches any of the patterns
	 *
	 * @param path - The request URI
	 * @return true: We should not be sending the data. Report matches.
	 * false: We should be sending the data.  Report doesn't match.
	 */
	private boolean pathMatchesPatterns(String path) {
		String	cleanPath=cleanPath(path);
		return matcher.match(cleanPath);
	}

	// strips everything from the first query or path-parameter delimiter onwards
	public static final String cleanPath(String path) {
		int	index=StringUtil.findMinOccurrence(path, PATH_DELIMITERS);
		// Example: "/app/page?x=1" becomes "/app/page" and "/a;p=1?q" becomes "/a". A path with
		// neither delimiter is returned unchanged.
		if (index > (-1)) {
			String	cleanPath=path.substring(0, index);
			return cleanPath;
		} else {
			return path;
		}
	}
}
