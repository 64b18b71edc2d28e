/*
 * Combines several TraceFilter instances so that a trace is filtered out as soon as any one of
 * them filters it, checking them in the order given to the constructor.
 */
package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.trace.TraceInterface;
import com.velrerix.insight.util.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A composite {@link TraceFilter} that implements an "OR" condition
 */
public class TraceFilterList implements TraceFilter {
	private final List<TraceFilter>		filters;
	public static final TraceFilterList	EMPTY_LIST=new TraceFilterList(Collections.<TraceFilter>emptyList());
	public TraceFilterList(final Collection<? extends TraceFilter> traceFilters)
	{
		// Empty input becomes the empty list; otherwise a read-only copy is kept, so later changes
		// to the caller's collection do not affect this filter.
		this.filters = (ListUtil.size(traceFilters) <= 0) 
						 ? Collections.<TraceFilter>emptyList()
						 : Collections.unmodifiableList(new ArrayList<TraceFilter>(traceFilters));
		 
	}

	public List<TraceFilter> getFilters ()
	{
		return filters;
	}

	/*
	 * @see com.velrerix.insight.trace.TraceFilter#filters(com.velrerix.insight.intercept.trace.TraceInterface)
	 */
	@Override
	public boolean filters(final TraceInterface traceAccess)
	{
		// With no filters nothing is filtered out, the same result as ACCEPTING_FILTER.
		if (ListUtil.size(filters) <= 0) {
			return false;
		}
		
		for (TraceFilter filter : filters) {
			if (filter.filters(traceAccess)) {
				return true;
			}
		}

		return false;
	}
}
